/*
 * Runs a background thread that deletes stored records older than a retention period taken from
 * settings, repeating once an hour. updateSchedule keeps the running thread while its period still
 * matches the setting and replaces it when the setting changed or the thread has ended. A period
 * of zero or less leaves no thread running. stopThread interrupts and drops the current thread.
 */
package com.as.gpstracker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

class AutoDelete {

    /**
     * Period the current thread was started with; updateSchedule compares it to the setting to
     * decide on a restart.
     */
    private static Integer retentionDays = UtilsApp.DEFAULT_AUTO_DELETE_DAYS;
    private static AutoDeleteThread thread = null;

    public static void updateSchedule() {
        if (null != thread) {
            if (thread.isAlive()) {
                if (!AutoDelete.retentionDays.equals(UtilsApp.getInt(UtilsApp.KEY_AUTO_DELETE_DAYS, UtilsApp.DEFAULT_AUTO_DELETE_DAYS))) {
                    AutoDelete.thread.interrupt();
                    AutoDelete.thread = null;
                }
            } else {
                AutoDelete.thread = null;
            }
        }
        if (null == AutoDelete.thread) {
            AutoDelete.retentionDays = UtilsApp.getInt(UtilsApp.KEY_AUTO_DELETE_DAYS, UtilsApp.DEFAULT_AUTO_DELETE_DAYS);
            // Only a positive period starts a thread, so setting zero turns cleanup off.
            if (AutoDelete.retentionDays > 0) {
                AutoDelete.thread = new AutoDeleteThread();
                AutoDelete.thread.setDays(AutoDelete.retentionDays);
                AutoDelete.thread.start();
            }
        }
    }

    static void stopThread() {
        if (null != AutoDelete.thread) {
            if (AutoDelete.thread.isAlive()) {
                AutoDelete.thread.interrupt();
                AutoDelete.thread = null;
            } else {
                AutoDelete.thread = null;
            }
        }
    }

    @SuppressWarnings("BusyWait")
    private static class AutoDeleteThread extends Thread {

        private Integer days = UtilsApp.DEFAULT_AUTO_DELETE_DAYS;

        public AutoDeleteThread() {

        }

        public void setDays(Integer days) {
            this.days = days;
        }

        @Override
        public void run() {
            boolean sleep = true;
            while (sleep && !Thread.currentThread().isInterrupted()) {
                // Cutoff is now minus the period, converted to seconds for the delete call; for 7
                // days it is 604,800,000 ms before now.
                long time = Calendar.getInstance().getTimeInMillis() - TimeUnit.DAYS.toMillis(this.days);
                DataBaseHelper.deleteOlderThan(TimeUnit.MILLISECONDS.toSeconds(time));
                try {
                    // An interrupt while sleeping throws here and ends the loop; that is how
                    // stopThread and updateSchedule stop it.
                    Thread.sleep(1000 * 60 * 60);
                } catch (Exception e) {
                    sleep = false;
                }
            }
        }
    }
}
