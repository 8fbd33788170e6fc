package com.raldaro.toadext.explorer.viewer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * A container that contains SWT items(some composite). 
 */
public interface ItemContainer<T extends Composite>
{
   Item getSelection();

   Item createItem(int style);

   /**
    * Returns the composite shown for the given item.
    */
   Composite getItemComposite(Item item);
   
   Item[] getItems();
}
