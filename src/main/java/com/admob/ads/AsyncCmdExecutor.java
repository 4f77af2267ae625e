package com.admob.ads;

import android.os.AsyncTask;

/**
 * Runs a command off the main thread and reports its end on the main thread.
 */
public class AsyncCmdExecutor extends AsyncTask<Void, Void, Integer> {

    private final cmd command;
    private final cmdProcessListener listener;

    public AsyncCmdExecutor(cmd command, cmdProcessListener listener) {
        this.command = command;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return command.execute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            listener.onSuccess(command.getOutputPath());
        } else {
            listener.onFailure(result);
        }
    }
}
