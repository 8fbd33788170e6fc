/*
 * Loads model collections in the background on one low-priority thread per connection. Callers
 * enqueue collections, directly or by reflecting over a model's collection fields, and the thread
 * takes them one at a time and resolves them on its own SQL executor while a progress job is
 * shown. startup must precede enqueuing, since collections are dropped while no thread exists;
 * shutdown clears the queue and interrupts the thread.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionException;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * ICollectionPreloader Implementierung
 */
public class CollectionPreloader implements ICollectionPreloader {
  private final BlockingQueue<IModelCollection<?>> queue;
  private PreloaderThread thread;

  public CollectionPreloader() {
    queue = new LinkedBlockingQueue<IModelCollection<?>>();
  }

  @Override
  public void preloadCollections(IModel model) {
    preloadCollections(model.getClass(), model);
  }

  @Override
  public void preloadCollection(IModelCollection<?> collection) {
    // Collections are silently skipped when the loader is not started, the field was never
    // initialized, or no resolver is set.
    if ((thread != null) && (collection != null) && (collection.getResolver() != null)) {
      queue.add(collection);
    }
  }

  private void preloadCollections(Class<?> modelClass, IModel model) {
    // Reads each declared field whose type is a collection, then recurses into superclasses as
    // long as they implement INamedModel; access errors are ignored.
    for (Field field : modelClass.getDeclaredFields()) {
      if (IModelCollection.class.isAssignableFrom(field.getType())) {
        field.setAccessible(true);
        try {
          preloadCollection((IModelCollection<?>) field.get(model));
        } catch (IllegalArgumentException e) {
          // ignore
        } catch (IllegalAccessException e) {
          // ignore
        }
      }
    }

    Class<?> superClass = modelClass.getSuperclass();
    if ((superClass != null) && INamedModel.class.isAssignableFrom(superClass)) {
      preloadCollections(superClass, model);
    }
  }

  /**
   * Beendet den Thread
   */
  public void shutdown() {
    if (thread != null) {
      synchronized (thread) {
        queue.clear();
        thread.interrupt();
      }
      thread = null;
    }
  }

  /**
   * Startet den Thread
   *
   * @param cn IMConnection
   */
  public void startup(IMConnection cn) {

    if (thread != null) {
      // A preloader may be started again only after shutdown has released its thread.
      throw new IllegalStateException("Preloader is still in use");
    }
    thread = new PreloaderThread(cn, queue);
    thread.setName("Model Collection Resolver [" + cn.getDisplayName() + "]");
    thread.start();
  }

  private static class IndicatorJob extends Job {
    private IndicatorJob() {
      super("Preloader indicator");
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
      // Blocks here until resolveCollection, which holds this job's monitor while loading,
      // releases it, so the indicator lasts as long as the load.
      synchronized (this) {
        monitor.done();
      }
      return Status.OK_STATUS;
    }
  }

  private static class PreloaderThread extends Thread {
    private final IMConnection cn;
    private final BlockingQueue<IModelCollection<?>> queue;

    public PreloaderThread(IMConnection cn, BlockingQueue<IModelCollection<?>> queue) {
      this.cn = cn;
      this.queue = queue;
      setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
      IModelCollection<?> collection;
      ISqlExecutor executor = createSqlExecutor(cn);
      try {
        while (!isInterrupted()) {
          // take blocks until work arrives; an interrupt from shutdown throws here and ends the
          // loop, and the finally logs the executor off.
          collection = queue.take();
          try {
            synchronized (executor) {
              // Holding the executor lock keeps the logon check and the loading together; a
              // collection taken while the executor is logged off is discarded.
              if (executor.isLoggedOn()) {
                resolveCollection(collection);
              }
            }
          } catch (Exception e) {
            // Any failure is logged as a warning and the thread goes on with the next collection.
            ToadextPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.raldaro.toadext",
                    "Can't preload collection for model " + collection.getModelClass(), e));
          }
        }
      } catch (InterruptedException e) {
        // interrupted by shutdown, ends the thread
      } finally {
        executor.logoff();
      }
    }

    private synchronized void resolveCollection(IModelCollection<?> collection) {
      IndicatorJob job = new IndicatorJob();
      job.setName("Loading collection <" + cn.getDisplayName() + "> : " + collection.getModelClass().getSimpleName());

      synchronized (job) {
        job.schedule();
        collection.getModels();
      }
    }

    private ISqlExecutor createSqlExecutor(IMConnection cn) {
      try {
        return cn.createSqlExecutor();
      } catch (SqlExecutionException e) {
        // A failure to create the executor ends the thread with an unchecked exception before the
        // loop starts.
        throw new RuntimeException(e);
      }
    }
  }
}
