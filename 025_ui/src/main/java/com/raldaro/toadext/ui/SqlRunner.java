/*
 * Runs a SQL task through JFace's SafeRunnable and reports whether it finished without a reported
 * error. SQLException and SqlExecutionException from the task are shown in an error dialog posted
 * to the UI thread, while other exceptions go to SafeRunnable's default handling. Either case
 * makes run return false, except error code 1013 found anywhere in the cause chain, which is
 * silent and keeps true.
 */
package com.raldaro.toadext.ui;

import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.ISqlRunnable;
import com.raldaro.toadext.sql.ISqlRunnableRunner;
import com.raldaro.toadext.sql.SqlExecutionException;

import java.sql.SQLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs SQL runnables safely and reports SQL errors in a dialog.
 */
public class SqlRunner implements ISqlRunnableRunner {

  /**
   * The status is read right after the task, before the asynchronous error dialog has opened.
   */
  public boolean run(final ISqlExecutor sqlExecutor, final ISqlRunnable runnable) {
    SqlSafeRunnable safeRunnable = new SqlSafeRunnable(sqlExecutor, runnable);
    SafeRunnable.run(safeRunnable);
    return safeRunnable.getStatus();
  }

  static class SqlSafeRunnable extends SafeRunnable {

    private final ISqlExecutor sqlExecutor;
    private final ISqlRunnable runnable;
    /**
     * Starts true and is cleared by either error path; run reads it after SafeRunnable.run
     * returns.
     */
    boolean status;
    /**
     * Static, so shared by all runs: it holds the message of the dialog currently open, and an
     * identical error from another run shows no second dialog meanwhile.
     */
    private static String lastExceptionMessage = "";

    SqlSafeRunnable(final ISqlExecutor sqlExecutor, final ISqlRunnable runnable) {
      status = true;
      this.sqlExecutor = sqlExecutor;
      this.runnable = runnable;
    }

    @Override
    public void run() throws Exception {
      try {
        runnable.run(sqlExecutor);
      }
      catch (final SQLException e) {
        showSqlError(e);
      }
      catch (final SqlExecutionException e) {
        showSqlError(e);
      }
    }

    /**
     * @param e the SQL error to report
     */
    private void showSqlError(final Exception e) {
      final Display display = Display.getDefault();
      // Walks from e itself through each cause.
      Throwable t = e;
      do {
        if (t instanceof SQLException &&
            ((SQLException) t).getErrorCode() == 1013) {
          return; // Ora error canceled statement
        }
      } while ((t = t.getCause()) != null);
      status = false;
      // asyncExec lets the calling thread, which may not be the UI thread, go on without waiting
      // for the dialog.
      display.asyncExec(new Runnable() {

        public void run() {
          openErrorDialog(display.getActiveShell(), e);
        }
      });
    }

    @Override
    public void handleException(final Throwable e) {
      // syncExec waits, so status is already false when run reads it; the default handling shows
      // its own report on the UI thread.
      Display.getDefault().syncExec(new Runnable() {

        public void run() {
          SqlSafeRunnable.super.handleException(e);
          status = false;
        }
      });
    }

    boolean getStatus() {
      return status;
    }

    void openErrorDialog(final Shell shell, final Exception e) {
      if (! lastExceptionMessage.equals(e.getMessage())) {
        final MessageDialog dialog = new MessageDialog(shell, "SQL Error",
            null, e.getMessage(), MessageDialog.ERROR, new String[] { "OK" }, 0); //$NON-NLS-1$ //$NON-NLS-2$
        // Set before open, which blocks until the modal dialog closes, then cleared so the same
        // message can be shown again later.
        lastExceptionMessage = e.getMessage();
        dialog.open();
        lastExceptionMessage = "";
      }
    }
  }

}
