package se.tornerix.myquicknotes;

import android.content.Context;

import se.tornerix.myquicknotes.database.types.FormatterType;

/**
 * Line prefixes for list formatting. Each prefix is a symbol followed by two spaces.
 */
public class ListTypes {

   public final String[] BULLET_TYPES;
   public final String[] CHECKLIST_TYPES;


   public ListTypes(Context context) {
      BULLET_TYPES = new String[] {
            context.getText(R.string.symbol_bullet).toString() + "  "
      };

      CHECKLIST_TYPES = new String[] {
            context.getText(R.string.symbol_unchecked_box).toString() + "  ",
            context.getText(R.string.symbol_checked_box).toString() + "  "
      };
   }

   /**
    * Returns the FormatterType if found else FormatterType.NONE.
    *
    * @param line The line to search in.
    * @return The found type or FormatterType.NONE.
    */
   public FormatterType autoDetect(String line) {
      // The two trailing spaces are part of the match. line must not be null.
      if (line.startsWith(BULLET_TYPES[0])) {
         return FormatterType.BULLET_LIST;
      }

      if (line.startsWith(CHECKLIST_TYPES[0]) || line.startsWith(CHECKLIST_TYPES[1])) {
         return FormatterType.CHECK_LIST;
      }

      return FormatterType.NONE;
   }
}
