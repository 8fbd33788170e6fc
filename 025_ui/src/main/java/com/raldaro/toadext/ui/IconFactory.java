/*
 * Maps database model and parser objects to icon names and SWT images, keeping the images in the
 * UI plugin's shared image registry. Icons are read from the bundle's icons folder under keys of
 * the form name.true or name.false. getImageName builds a name from the object's kind and state.
 * get uses the part before the first dot as the base icon and, for synonyms and objects with
 * compile problems, draws a small overlay on it. Overlaid images are merged pixel by pixel into a
 * new 16x16 image and cached under the full name.
 */
package com.raldaro.toadext.ui;

import com.raldaro.toadext.core.parser.AbstractProcedure;
import com.raldaro.toadext.core.parser.FunctionDeclaration;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.ITypeProvider;
import com.raldaro.toadext.core.parser.ItemDeclaration;
import com.raldaro.toadext.core.parser.ProcedureDeclaration;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.ConnectionStatus;
import com.raldaro.toadext.models.Folder;
import com.raldaro.toadext.models.IColumn;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.IMTypeBody;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISynonym;
import com.raldaro.toadext.models.MCompileError;
import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.models.MPrimaryKey;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.MTableIndex;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.models.Parameter;

import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

/**
 * Factory class for loading icons from
 * "com.raldaro.toadext.ui/icons" folder.
 */
public class IconFactory {

  /**
   * Registers every gif found under /icons, searched recursively. A file is keyed by its base name
   * plus .true if its path contains /enabled/, and .false otherwise, so icons/enabled/table.gif
   * becomes table.true and icons/disabled/table.gif becomes table.false.
   */
  public static void loadBundleImages(Bundle bundle) {
    Enumeration<URL> entries = bundle.findEntries("/icons", "*.gif", true);
    ImageRegistry registry = ToadextUiPlugin.getDefault().getImageRegistry();

    while (entries.hasMoreElements()) {
      URL entry = entries.nextElement();

      // Passing true makes JFace return its missing-image placeholder instead of null when a file
      // cannot be read.
      Image image = ImageDescriptor.createFromURL(entry).createImage(true);
      // Strips the .gif extension and then everything up to the last slash, leaving the bare file
      // name.
      String path = entry.getFile().replaceFirst("\\.gif", "").replaceFirst("^.*/", "");

      if (entry.getFile().contains("/enabled/")) {
        registry.put(path + ".true", image);
      }
      else {
        registry.put(path + ".false", image);
      }
    }
  }

  /**
   * Looks up a key built as in loadBundleImages, e.g. ("table", false) reads table.false; returns
   * null when no such icon was registered.
   */
  public static Image getImage(String imageName, boolean enabled) {
    return ToadextUiPlugin.getDefault().getImageRegistry().get(imageName + "." + enabled);
  }

  /**
   * Defaults to the enabled variant.
   */
  public static Image getImage(String imageName) {
    return getImage(imageName, true);
  }

  /**
   * Builds the name in stages: a base name from the object's kind, at most one variant suffix
   * joined with a dash, an index override, then .synonym and the debug and compile-state suffixes.
   * Example: a synonym whose target supplies the type name 'Package Body', is compilable, was
   * compiled with debug and has an error entry gives package-body.synonym-debug.error. Returns
   * empty when nothing produces a name.
   */
  public static String getImageName(Object element) {
    String imageName = null;

    if (element == null) {
      return null;
    }

    // item is the object the icon describes; element stays the original argument so the .synonym
    // suffix can still be added later.
    Object item = element;
    if (item instanceof ISynonym) {
      INamedModel dbo = ((ISynonym) item).getDBO();
      if (dbo == null) {
        // A synonym whose target is not resolved gets this name directly and skips every other
        // rule.
        return "unknown-synonym";
      }
      item = dbo;
    }

    if (item instanceof IMConnection) {
      IMConnection conn = (IMConnection) item;

      String baseName = "connection-";
      // A non-default origin puts its string form in front, before connection-.
      if (conn.getOrigin() != Origin.DEFAULT) {
        baseName = conn.getOrigin() + "-connection-";
      }

      // A ready connection shows on or off by login state; any other status shows problem.
      if (conn.getStatus().equals(ConnectionStatus.READY)) {
        imageName = baseName + (conn.isLoggedOn() ?
            "on" :
            "off");
      }
      else {
        imageName = baseName + "problem";
      }
    }
    else if (item instanceof MGrant) {
      imageName = ((MGrant) item).isGranteeIsRole() ?
          "role" :
          "user";
    }
    else if (item instanceof IColumn) {
      IColumn column = (IColumn) item;
      imageName = "column";

      // Only table columns get key and cluster marks: a primary key column becomes column-pkey,
      // and a clustered one adds -clustered, e.g. column-pkey-clustered.
      if (column.getParent() instanceof IMTable) {
        IMTable table = (IMTable) column.getParent();

        MPrimaryKey pk = table.getPrimaryKey();
        if (pk != null) {
          if (pk.getColumns().contains(item)) {
            imageName = "column-pkey";
          }
        }
        if (table.getClusteredColumns().contains(column)) {
          imageName += "-clustered";
        }
      }
    }
    else if (item instanceof FunctionDeclaration) {
      imageName = "function-declaration";
    }
    else if (item instanceof ProcedureDeclaration) {
      imageName = "procedure-declaration";
    }
    else if (item instanceof Folder) {
      imageName = ((Folder) item).getIcon();
    }
    else if (item instanceof IPlSqlUnit && ((IPlSqlUnit) item).getType() == UnitType.ITEM) {
      ItemDeclaration declaration = (ItemDeclaration) item;
      imageName = declaration.isConstant() ?
          "constant" :
          "variable";
    }
    else if (item instanceof Parameter) {
      imageName = "parameter";
    }
    else if (item instanceof MIndexColumn) {
      // No name is set here; item becomes the column's parent, so the later steps name the icon
      // after it.
      item = ((MIndexColumn) item).getParent();
    }
    else if (item instanceof IMSchema) {
      IMSchema schema = (IMSchema) item;
      // A schema counts as active only when its connection lists it among the loaded schemas.
      imageName = schema.getConnection().getLoadedSchemas().contains(schema) ?
          "schema" :
          "schema-inactive";
    }

    // Fallback for objects not matched above: the type name with spaces turned to dashes and
    // lower-cased, e.g. 'Database Link' becomes database-link.
    if (imageName == null && item instanceof ITypeProvider) {
      IType type = ((ITypeProvider) item).getType();
      if (type != null) {
        imageName = type.getName().replace(' ', '-').toLowerCase(Locale.US);
      }
    }

    // Only the first branch whose whole test holds adds a suffix, so an object gets at most one of
    // these variant suffixes.
    if (item instanceof IMDatabaseLink &&
        ((IMDatabaseLink) item).isPublic()) {
      imageName += "-public";
    }

    else if (item instanceof MConstraint) {
      imageName += "-constraint";
    }

    else if (item instanceof IMTable) {
      IMTable table = (IMTable) item;
      // Checked in this order, so a table that is both nested and temporary shows only -nested.
      if (table.isIndexOrganized()) {
        imageName += "-indexed";     // Index Organized Table
      }
      else if (table.isNested()) {
        imageName += "-nested";   // Nested Table
      }
      else if (table.getTableType() != null) {
        imageName += "-object";    // Objects Table
      }
      else if (table.isClustered()) {
        imageName += "-clustered"; // Clusters Table
      }
      else if (table.getTemporary() != 0) {
        imageName += "-temporary"; // Temporary Table
      }
    }

    else if (item instanceof IMTrigger &&
        ! ((IMTrigger) item).isEnabled()) {
      imageName += "-disabled";    // Disabled triggers
    }

    else if (item instanceof IMType &&
        ((IMType) item).isCollection()) {
      imageName += "-collection";  // Type is a collection
    }

    else if (item instanceof IMTypeBody &&
        ((IMTypeBody) item).getParent().isCollection()) {
      imageName += "-collection";  // Type is a collection
    }

    else if (item instanceof AbstractProcedure &&
        ((AbstractProcedure) item).isStatic()) {
      imageName += "-static";      // Static method
    }

    // Index names replace whatever was built so far: primary key index first, then unique, then
    // plain.
    if (item instanceof MTableIndex &&
        MTableIndex.isPrimaryKeyIndex((MTableIndex) item)) {
      imageName = "index-pkey";
    }
    else if (item instanceof MIndex) {
      if (((MIndex) item).isUnique()) {
        imageName = "index-unique";
      }
      else {
        imageName = "index";
      }
    }

    // Checks element, not item, because item was swapped for the synonym's target. The dot puts
    // everything after it outside the base icon key that get uses.
    if (element instanceof ISynonym) {
      imageName += ".synonym";
    }

    // For a non-synonym -debug lands before the first dot, e.g. package-debug, so it selects a
    // separate base icon; after .synonym it only changes the cache key.
    if (item instanceof ICompilableDBO) {
      if (((ICompilableDBO) item).isCompiledWithDebug()) {
        imageName += "-debug";
      }
      imageName += getCompileErrorSuffix((ICompilableDBO) item);
    }

    return imageName == null ?
        "empty" :
        imageName;
  }

  /**
   * No compile entries: empty if valid, else .invalid. With entries: .error if any has ERROR
   * severity, otherwise .warning.
   */
  static String getCompileErrorSuffix(ICompilableDBO item) {
    Collection<MCompileError> errors = item.getCompileErrors();
    if (errors.isEmpty()) {
      return item.isValid() ?
          "" :
          ".invalid";
    }
    else {
      if (hasErrors(errors)) {
        return ".error";
      }
      else {
        return ".warning";
      }
    }
  }

  /**
   * Stops at the first ERROR entry; an empty collection gives false.
   */
  private static boolean hasErrors(Collection<MCompileError> errors) {
    for (MCompileError err : errors) {
      if (err.getSeverity() == MCompileError.Severity.ERROR) {
        return true;
      }
    }
    return false;
  }

  /**
   * Workbench parts use their own title image. Other objects use the enabled registry icon named
   * by the part of getImageName before the first dot, and get null if no such icon exists.
   */
  public static Image get(Object element) {
    // Part Title images
    if (element instanceof IWorkbenchPart) {
      return ((IWorkbenchPart) element).getTitleImage();
    }

    if (element == null) return null;

    String imageName = getImageName(element);

    Image image = getImage(imageName.split("\\.")[0]);
    if (image == null) {
      return null;
    }

    // Only the concrete MSynonym gets the synonym overlay, drawn at x 0, y 9, along the lower part
    // of the 16-pixel icon.
    if (element instanceof MSynonym) {
      return decorateImage(image, imageName, getImage("synonym-small"), 0, 9);
    }
    else if (element instanceof ICompilableDBO) {
      // Turns .error into -error, so the overlay is compile-error, compile-warning or
      // compile-invalid; a valid object with no entries keeps its plain icon.
      String compileErrorSuffix = getCompileErrorSuffix((ICompilableDBO) element).replace('.', '-');
      if (! "".equals(compileErrorSuffix)) {
        return decorateImage(image, imageName, getImage("compile" + compileErrorSuffix), 0, 0);
      }
    }
    return image;
  }

  /**
   * Decorate the give base image with a given decoration.
   *
   * @param baseImage the image to decorate
   * @param imageName the registry key of the decorated image
   * @param decoratedImage the decoration drawn over the base image
   * @param x horizontal offset of the decoration
   * @param y vertical offset of the decoration
   * @return the decorated image
   */
  public static Image decorateImage(Image baseImage,
                                    String imageName,
                                    Image decoratedImage,
                                    int x,
                                    int y) {
    // Caches by imageName: the first call merges and stores the result, and later calls with the
    // same name return it and ignore the given images, so the name must capture everything that
    // changes the picture.
    ImageRegistry regsitry = ToadextUiPlugin.getDefault().getImageRegistry();
    Image image = regsitry.get(imageName);
    if (image == null) {
      image = mergeImage(baseImage, decoratedImage, x, y);
      regsitry.put(imageName, image);
    }
    return image;
  }

  private static Image mergeImage(Image baseImage, Image img, int x, int y) {
    // A 16x16 direct-color canvas with 8-bit red, green and blue masks; source pixels are
    // converted through RGB, so base and overlay may use any palette.
    ImageData data = new ImageData(16, 16, 24, new PaletteData(0xff, 0xff00, 0xff0000));
    ImageData markerImageData = img.getImageData();
    ImageData baseImageData = baseImage.getImageData();

    // One bit per pixel with rows padded to 2 bytes, so 16 rows need 32 bytes. All bits start at
    // zero, meaning transparent, and only opaque source pixels set them.
    data.maskData = new byte[2 * 16];
    data.maskPad = 2;

    // Base first, then the overlay, so opaque overlay pixels win. Every drawn pixel must land
    // inside the 16x16 canvas: an overlay placed at y 9 can be at most 7 rows tall.
    mergeImageData(baseImageData, 0, 0, baseImageData.width, baseImageData.height, data, 0, 0);
    mergeImageData(markerImageData, 0, 0, markerImageData.width, markerImageData.height, data, x, y);
    return new Image(Display.getCurrent(), data);
  }

  /**
   * Copies the source rectangle starting at srcX, srcY into data at x, y; source pixel (mx, my)
   * goes to (mx + x - srcX, my + y - srcY).
   */
  private static void mergeImageData(ImageData markerImageData, int srcX, int srcY, int width, int height, ImageData data, int x, int y) {
    PaletteData markerPalette = markerImageData.palette;
    boolean markerPaletteIsDirect = markerPalette.isDirect;
    for (int my = srcY; my < srcY + height; my++) {
      for (int mx = srcX; mx < srcX + width; mx++) {
        int pixel = markerImageData.getPixel(mx, my);
        if (copyPixelTransparency(markerImageData, mx, my, data, mx + x - srcX, my + y - srcY) == true)
          continue;    // marker pixel is transparent -> leave base pixel

        // An indexed palette looks the color up in its table by pixel value, a direct one decodes
        // it from its masks; the RGB is then re-encoded for the destination palette.
        RGB markerRGB = markerPaletteIsDirect ? markerPalette.getRGB(pixel) : markerPalette.colors[pixel];
        data.setPixel(mx + x - srcX, my + y - srcY, data.palette.getPixel(markerRGB));
      }
    }
  }

  private static boolean copyPixelTransparency(ImageData imageData, int x, int y, ImageData data, int x2, int y2) {
    boolean pixelIsTransparent = isPixelTransparent(imageData, x, y);
    // Bit index in row order with maskPad * 8 bits per row; with maskPad 2, pixel (3, 1) is bit
    // 19, in byte 2 under mask 0x10, since bits run from the high end of each byte.
    int destMaskIndex = y2 * data.maskPad * 8 + x2;
    int destByteIndex = destMaskIndex / 8;
    byte destByteValue = data.maskData[destByteIndex];
    byte newBit = (byte) (1 << (7 - destMaskIndex % 8));
    // Bits are only set, never cleared, so a pixel opaque in the base stays opaque under a
    // transparent overlay pixel.
    if (pixelIsTransparent) {
      // transparent
    }
    else {
      // opaque
      destByteValue |= newBit;
      data.maskData[destByteIndex] = destByteValue;
    }
    return pixelIsTransparent;
  }

  /**
   * Pixel transparency compares with the single transparent value, mask transparency reads the
   * mask bit, and any other type, including alpha, counts as fully opaque.
   */
  private static boolean isPixelTransparent(ImageData imageData, int x, int y) {
    boolean pixelIsTransparent;
    if (imageData.getTransparencyType() == SWT.TRANSPARENCY_PIXEL) {
      int pixel = imageData.getPixel(x, y);
      pixelIsTransparent = pixel == imageData.transparentPixel;
    }
    else if (imageData.getTransparencyType() == SWT.TRANSPARENCY_MASK) {
      // mask rows are read as 2 bytes wide
      int destMaskIndex = y * 2 * 8 + x;
      // Same bit layout as copyPixelTransparency with 16 bits per row; e.g. pixel (10, 0) reads
      // byte 1 under mask 0x20. A clear bit means transparent.
      int destByteIndex = destMaskIndex / 8;
      byte destByteValue = imageData.maskData[destByteIndex];
      byte newBit = (byte) (1 << (7 - destMaskIndex % 8));
      if ((destByteValue & newBit) == 0) {
        // transparent
        pixelIsTransparent = true;
      }
      else {
        pixelIsTransparent = false;
      }
    }
    else {
      pixelIsTransparent = false;
    }
    return pixelIsTransparent;
  }

}
