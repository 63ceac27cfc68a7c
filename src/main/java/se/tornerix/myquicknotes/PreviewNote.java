/*
 * Grid tile for one stored note, showing its message in an auto-resizing text view over the note's
 * own background. A click opens NoteActivity on the item's id, and a long click asks for
 * confirmation before deleting the item through the adapter. The adapter rebinds recycled tiles
 * through update.
 */
package se.tornerix.myquicknotes;

import android.content.Context;
import android.content.DialogInterface;

import com.alertdialogpro.AlertDialogPro;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import se.tornerix.myquicknotes.activitys.NoteActivity;
import se.tornerix.myquicknotes.database.types.BackgroundImage;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.util.AutoResizeTextView;

public class PreviewNote extends AbstractNote {
   
   private final NotesAdapter adapter;
   private final AutoResizeTextView textView;
   private DatabaseItem item;
   
   
   public PreviewNote(Context context, int index, DatabaseItem item, NotesAdapter adapter) {
      // The null check can only run after the super call, so this argument guards against null
      // itself.
      super(context, index, item != null ? item.getBackground() : BackgroundImage.DEFAULT);
      
      if (item == null) {
         throw new IllegalArgumentException("Item is NULL or invalid.");
      }
      
      this.adapter = adapter;
      this.item = item;
      
      this.textView = addTextView(item.getMessage());
   }
   
   public PreviewNote update(int index, DatabaseItem item) {
      super.setIndex(index);
      // A null item falls back to the default background and empty text.
      super.setBackgroundImage(item != null ? item.getBackground() : BackgroundImage.DEFAULT);
      
      textView.setText(item != null ? item.getMessage() : "");
      this.item = item;
      
      return this;
   }
   
   @Override
   public void onClick() {
      new NoteActivity.IntentWrapper(getContext()).load(item.getId()).start(getContext());
   }
   
   @Override
   public boolean onLongClick() {
      new AlertDialogPro.Builder(getContext())
       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, int which) {
             adapter.delete(item).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                   // Runs once the delete emits its result on the main thread, whether or not the
                   // delete succeeded.
                   dialog.dismiss();
                }
             });
          }
       })
       .setNegativeButton(android.R.string.cancel, null)
       .setMessage(R.string.delete_item)
       .show();
      
      // Returning true marks the long click as handled.
      return true;
   }
   
}
