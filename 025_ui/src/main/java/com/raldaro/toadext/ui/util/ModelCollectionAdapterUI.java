package com.raldaro.toadext.ui.util;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.events.ModelCollectionAdapter;
import com.raldaro.toadext.model.events.ModelCollectionEvent;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.widgets.Control;

/**
 * Abstract ModelCollectionAdapter that updates the UI
 */
public abstract class ModelCollectionAdapterUI<T extends IModel>
extends ModelCollectionAdapter<T>
{
	/** Control to update */
	private final Control control;


	/**
	 * Constructor
	 *
	 * @param control
	 */
	public ModelCollectionAdapterUI(Control control)
	{
		this.control = control;
	}


	/**
	 * Events may arrive on any thread. The update is queued for the UI thread, and this call
	 * returns before it runs.
	 */
	@Override
	public final void handleEvent(ModelCollectionEvent<T> event)
	{
		/* Control must not be disposed; update in UI thread */
		if (!control.isDisposed())
			control.getDisplay().asyncExec(new Updater(event));
	}


	/**
	 * Updater that updates the UI
	 */
	private final class Updater
	implements Runnable
	{
		/** Event */
		private final ModelCollectionEvent<T> event;


		/**
		 * Constructor
		 */
		private Updater(ModelCollectionEvent<T> event)
		{
			/* Initialize */
			this.event = event;
		}


		/**
		 * Update
		 */
		@Override
		public void run()
		{
			// The control may be disposed between queueing and running, hence the second check.
			// SafeRunnable reports an exception instead of letting it escape the event loop.
			SafeRunnable.run(new SafeRunnable()
			{
				@Override
				public void run()
				throws Exception
				{
					/* Control must not be disposed */
					if (!control.isDisposed())
						ModelCollectionAdapterUI.super.handleEvent(event);
				}
			});
		}
	}
}
