package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;

/**
 * Stellt einen Ordner in einem Model dar. Instanzen dieses Typs sind alle in der gleichen Hierarchie-Ebene im Model. Es
 * gibt sowohl User-/Schema-Objekte wie auch neutrale (r/o) Elemente.
 */
public class Folder extends AbstractDBO implements IUnknownDBO, Comparable<Folder> {
  private final String text;
  private final String sort;
  private final String icon;

  private static transient int count = 0;

  /**
   * Konstruktor für einen Ordner
   *
   * @param parent dessen parent
   * @param text   text
   * @param icon   icon
   * @param sort   sort
   */
  public Folder(IModel parent, String text, String icon, String sort) {
    // The name comes from a static counter ("folder$0", "folder$1", ...), so each folder gets a
    // different name and equals never matches two folders.
    super(parent, "folder$" + count++, ModelType.UNDEFINED);

    this.text = text;
    this.icon = icon;
    this.sort = sort;
  }

  public final String getSort() {
    return sort;
  }

  public final String getText() {
    return text;
  }

  public final String getIcon() {
    return icon;
  }

  @Override
  public int compareTo(Folder folder) {
    // Orders by the sort key only; sort must be non-null on both sides.
    return sort.compareTo(folder.sort);
  }
}
