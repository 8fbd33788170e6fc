/*
 * Collects style ranges for one repaired region, merging a new range into the previous one when
 * both use the same Color instance and font style and only whitespace lies between them.
 */
package com.raldaro.toadext.plsqlviewer.configuration.repairer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

public class StyleRangeList {
   private final List<StyleRange> styleRanges = new ArrayList<StyleRange>();
   private StyleRange last;
   private final char[] src;

   public StyleRangeList(char[] src) {
      this.src = src;
   }

   public void add(int start, int length, Color color, int style) {
      // E.g. two keywords at 0-3 and 4-8 with the same color and style become one range covering
      // 0-8.
      if (last != null && last.foreground == color && last.fontStyle == style && isEmptyRegion(last.start + last.length, start)) {
         last.length = start - last.start + length;
      } else {
         StyleRange range = new StyleRange(start, length, color, null, style);
         styleRanges.add(range);
         last = range;
      }
   }

   private boolean isEmptyRegion(int index0, int index1) {
      for (int i = index0; i < index1; i++) {
         if (src[i] > ' ') {
            return false;
         }
      }
      return true;
   }

   /**
    * Shifts each range in place from region-relative to document offsets, so calling this twice
    * would shift twice.
    */
   public void apply(TextPresentation presentation, int offset) {
      for (StyleRange range : styleRanges) {
         range.start += offset;
         presentation.addStyleRange(range);
      }
   }
}
