/*
 * Fixed tile for creating a note: a black centred label above an add icon, on the tilted note
 * background. A click starts NoteActivity with an intent built by IntentWrapper.create().
 */
package se.tornerix.myquicknotes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import se.tornerix.myquicknotes.activitys.NoteActivity;
import se.tornerix.myquicknotes.database.types.BackgroundImage;

public class AddNote extends AbstractNote {
   
   /**
    * The icon keeps its natural size, while the label spans the full width so its centred text
    * sits above the icon.
    */
   private static final LayoutParams WRAP_CONTENT = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
   /**
    * Full width and wrapped height.
    */
   private static final LayoutParams MATCH_WIDTH = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
   
   public AddNote(Context context, int index, BackgroundImage image) {
      super(context, index, image);
      
      TextView text = new TextView(context);
      text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
      text.setText(R.string.add_item);
      text.setTextColor(Color.BLACK);
      // With no bottom padding, the label stays close to the icon below it.
      text.setPadding(10, 10, 10, 0);
      text.setGravity(Gravity.CENTER);
      
      ImageView icon = new ImageView(context);
      icon.setImageResource(R.drawable.add);
      
      addView(text, MATCH_WIDTH);
      addView(icon, WRAP_CONTENT);
   }
   
   @Override
   public void onClick() {
      new NoteActivity.IntentWrapper(getContext()).create().start(getContext());
   }
   
}
