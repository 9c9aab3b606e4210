/*
 * Keys for each configurable font that FontSource serves.
 */
package t3.utils.gui;

public enum FontInstance { 
      EDITOR_FONT 
    , INLINE_HELP_EXAMPLE_CODE_FONT
}
