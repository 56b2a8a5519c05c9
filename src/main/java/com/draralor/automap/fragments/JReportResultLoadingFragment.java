/*
 * Requests a report over a dedicated WebSocket, waits for the server to generate it, then
 * downloads the PDF and opens it in the PDF viewer. main creates a PDFLoadingTask and calls
 * loadReport, which wraps the saved request JSON in a GET_REPORT command and connects a
 * JReportWSHandler. While the report is in work, the handler records the task id. On REPORT_READY
 * with a success status, it stores the file name in mPdfName and runs the pending task. The task
 * saves the PDF to internal storage, copies it out with writeToExternal and starts the viewer; the
 * cancel button and onDestroy both go through cancelReportGeneration.
 */
package com.draralor.automap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.Configurations;
import com.draralor.automap.webSocket.WebSocket;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

@EFragment(R.layout.fragment_jreport_result_loading)
public class JReportResultLoadingFragment extends BaseFragment {
    private static final String LOG_TAG = "JReportResultLoading";
    @ViewById
    Button cancelBtn;
    private FragmentsCallbacks mCallbacks;
    /**
     * Kept through instance-state saving so the request survives recreation; newInstance sets it
     * directly rather than through arguments.
     */
    @InstanceState
    String mRequestString;
    private JReportWSHandler mReportHandler;
    private String mPdfName;
    private PDFLoadingTask mPdfLoadingTask;

    /**
     * Sets fields on the generated subclass instead of filling an argument bundle; main then shows
     * mTitle.
     */
    public static JReportResultLoadingFragment newInstance(String reportJSONString, String title) {
        JReportResultLoadingFragment fragment = new JReportResultLoadingFragment_();
        fragment.mRequestString = reportJSONString;
        fragment.mTitle = title;
        return fragment;
    }

    @AfterViews
    public void main() {
        mCallbacks = (FragmentsCallbacks) getActivity();
        showTitle();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelReportGeneration();
                mCallbacks.getNavigationHelper().removeFragment();
            }
        });

        // Created before connecting, so the handler finds it PENDING when REPORT_READY arrives; an
        // AsyncTask can be executed only once.
        mPdfLoadingTask = new PDFLoadingTask(mCallbacks);
        try {
            // A failed connect is only logged, and the screen then waits until the user cancels.
            loadReport();
        } catch (WebSocketException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void cancelReportGeneration() {
        // mReportHandler is set in loadReport. cancel(false) lets a running download finish but
        // marks the task cancelled, so doInBackground skips the copy and the viewer.
        mReportHandler.cancelGeneration();
        if (mPdfLoadingTask != null) {
            mPdfLoadingTask.cancel(false);
            mPdfLoadingTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the server to stop generating and stops the download whenever the fragment is
        // destroyed, not only when the cancel button is pressed.
        cancelReportGeneration();
    }

    private void loadReport() throws JSONException, WebSocketException {
        JSONObject requestJSON = new JSONObject();
        requestJSON.put(WebSocket.WS_COMMAND, "GET_REPORT");
        // mRequestString must be the text of a JSON object; otherwise the JSONException is caught
        // in main.
        requestJSON.put(WebSocket.WS_DATA, new JSONObject(mRequestString));
        String wsUri = Configurations.getInstance().getWsUri();

        mReportHandler = new JReportWSHandler(requestJSON.toString(), mCallbacks);
        mReportHandler.connect(wsUri);
    }

    private File writeToExternal(String internalFileName) {
        File directory = getActivity().getExternalFilesDir(null);
        Utils.clearDirectory(directory, false);
        // The title names the file only if it has none of the reserved characters. For example,
        // "Trips 1/2" contains "/", so the file name becomes the automap_report string plus
        // ".pdf".
        String fileName = (validFileName(mTitle) ? mTitle : getResources().getString(R.string.automap_report)) + ".pdf";
        File file = new File(directory, fileName);

        // Both streams are closed on every path, a failed copy too.
        try (InputStream is = new FileInputStream(getActivity().getFilesDir() + File.separator + internalFileName);
             OutputStream os = new FileOutputStream(file)) {

            // The buffer is sized from available(), and the copy is done with a single read and a
            // single write.
            byte[] toWrite = new byte[is.available()];
            is.read(toWrite);
            os.write(toWrite);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // Null tells the caller that the copy failed.
            file = null;
        }
        return file;
    }

    private boolean validFileName(String fileName) {
        // Characters rejected in file names; a title containing any of them is not used.
        String[] reservedChars = new String[]{"*", "\\", "/", "\"", ":", "?", "|", "<", ">"};
        for (String reserved : reservedChars) {
            if (fileName.contains(reserved)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drives one report request over its own connection. It sends the request when the connection
     * opens and tracks generation state from the server's messages. It reconnects after unexpected
     * closes and can ask the server to cancel.
     */
    public class JReportWSHandler extends WebSocketConnectionHandler {
        private static final String LOG_TAG = "JReportWSHandler";

        private static final String STATUS = "status";
        private static final int STATUS_SUCCESS = 1;
        private static final String NAME = "name";
        private static final String REPORT_CANCELED = "REPORT_CANCELED";
        private static final String REPORT_INFO = "alias";
        private static final String REPORT_READY = "REPORT_READY";
        private static final String REPORT_IN_WORK = "REPORT_IN_WORK";
        private static final int STATUS_ERROR = 0;
        /**
         * Set from the REPORT_IN_WORK message and sent back in CANCEL_REPORT.
         */
        private String mTaskId;
        /**
         * Reset to zero on every successful open, so the limit counts consecutive failures.
         */
        private int mNumberOfReconnect = 0;
        /**
         * True from REPORT_IN_WORK until generation ends. REPORT_READY is acted on, and a cancel
         * is sent, only while it is true.
         */
        private boolean reportGeneration = false;

        private String mRequest;
        private FragmentsCallbacks mCallbacks;

        public JReportWSHandler(String request, FragmentsCallbacks callbacks) {
            mRequest = request;
            mCallbacks = callbacks;
        }

        /**
         * The report has a connection of its own, so the process-wide one in WebSocket stays with
         * the map's live updates.
         */
        private WebSocketConnection mConnection;
        private String mWsUri;
        /**
         * Marks a deliberate disconnect; connect clears it again.
         */
        private boolean mKilled;

        void connect(String wsUri) throws WebSocketException {
            mWsUri = wsUri;
            mKilled = false;
            // Each connect, reconnects included, uses a new connection object.
            mConnection = new WebSocketConnection();
            mConnection.connect(wsUri, this);
        }

        void disconnect() {
            mKilled = true;
            mConnection.disconnect();
        }

        @Override
        public void onOpen() {
            WebSocketConnection wsConnection = mConnection;
            // A connection that is not connected is treated as a close with code 0, so it counts
            // toward the reconnect limit.
            if (wsConnection != null && wsConnection.isConnected()) {
                mNumberOfReconnect = 0;
                try {
                    wsConnection.sendTextMessage(mRequest);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            } else {
                onClose(0, "cannot connect");
            }
        }

        @Override
        public void onTextMessage(String message) {
            // 0 stands for REPORT_IN_WORK. For example, REPORT_READY maps to 2 and an unknown
            // command maps to -1, which the second switch ignores.
            int stateCode = 0;
            try {
                JSONObject answer = new JSONObject(message);
                // Every message must carry a data object and a command string; if either is
                // missing, JSONException is thrown and the fragment closes.
                JSONObject answerData = answer.getJSONObject(WebSocket.WS_DATA);
                String answerState = answer.getString(WebSocket.WS_COMMAND);

                switch (answerState) {
                    case REPORT_CANCELED:
                        stateCode = 1;
                        break;
                    case REPORT_READY:
                        stateCode = 2;
                        break;
                    case REPORT_IN_WORK:
                        break;
                    default:
                        stateCode = -1;
                }

                switch (stateCode) {
                    case 0:
                        reportGeneration = true;
                        mTaskId = answerData.getString("taskId");
                        break;
                    case 1:
                        disconnect();
                        reportGeneration = false;
                        break;
                    case 2:
                        // A ready message that arrives before any REPORT_IN_WORK is ignored.
                        if (reportGeneration) {
                            disconnect();
                            reportGeneration = false;
                            // A missing status counts as an error. Status 1 takes the download
                            // path; any other status shows the server's alias text and closes the
                            // screen.
                            int status = answerData.optInt(STATUS, STATUS_ERROR);
                            if (status == STATUS_SUCCESS) {
                                JReportResultLoadingFragment.this.mPdfName = answerData.getString(NAME);
                                // Only a task that has never run is started, so a repeated ready
                                // message cannot execute it twice.
                                if (JReportResultLoadingFragment.this.mPdfLoadingTask != null && JReportResultLoadingFragment.this.mPdfLoadingTask.getStatus() == AsyncTask.Status.PENDING) {
                                    JReportResultLoadingFragment.this.mPdfLoadingTask.execute();
                                }
                            } else {
                                Toast.makeText(getActivity(), answerData.getString(REPORT_INFO), Toast.LENGTH_LONG).show();
                                mCallbacks.getNavigationHelper().removeFragment();
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_answer_from_server), Toast.LENGTH_LONG).show();
                mCallbacks.getNavigationHelper().removeFragment();
            }
        }

        @Override
        public void onClose(int code, String reason) {
            // No reconnect once this handler's connection is killed.
            if (!mKilled) {
                // With the limit at 4, closes 1 to 4 each trigger a reconnect, and a fifth
                // consecutive close without an open closes the fragment.
                if (mNumberOfReconnect < 4) {
                    mNumberOfReconnect++;
                    tryReconnect();
                } else {
                    closeFragment();
                }
            }
        }

        public void tryReconnect() {
            // connect runs on the UI thread, which needs the fragment to still be attached here.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connect(mWsUri);
                    } catch (WebSocketException ignored) {} catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }

        public void closeFragment() {
            // Cleared first, so a later cancelGeneration sends nothing.
            reportGeneration = false;
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.server_is_not_available, Toast.LENGTH_LONG).show();
                        mCallbacks.getNavigationHelper().removeFragment();
                    }
                });
            }
        }

        public void cancelGeneration() {
            // A cancel is sent only after REPORT_IN_WORK has supplied a task id; before that,
            // cancelling sends nothing to the server.
            if (reportGeneration) {
                try {
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put(WebSocket.WS_COMMAND, "CANCEL_REPORT");
                    requestJSON.put(WebSocket.WS_DATA, new JSONObject().put("taskId", mTaskId));
                    mConnection.sendTextMessage(requestJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the named PDF into internal files, then copies it out and opens the viewer. Errors
     * go through publishProgress, so they are handled on the UI thread.
     */
    class PDFLoadingTask extends AsyncTask<Void, Exception, Void> {
        private FragmentsCallbacks mCallbacks;

        PDFLoadingTask(FragmentsCallbacks mCallbacks) {
            this.mCallbacks = mCallbacks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Token token = TokenManager.getToken();
            try {
                File filesDir = getActivity().getFilesDir();
                String fileFullName = filesDir.getAbsolutePath() + "/" + mPdfName;
                File pdfFile = new File(fileFullName);
                // Rejects a name that resolves outside the internal files directory, such as
                // "../x.pdf", before anything is written.
                if (!pdfFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid report file name: " + mPdfName);
                }

                // The response body is cast to TypedByteArray, which holds the whole PDF in
                // memory.
                byte[] pdfBytes = ((TypedByteArray) Api.getService().getJReportPDF(mPdfName, token.getValue()).getBody()).getBytes();

                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pdfFile))) {
                    bos.write(pdfBytes);
                    bos.flush();
                }

                // A cancel(false) during the download still lets the file be written, but stops
                // the copy and the viewer.
                if (!isCancelled()) {
                    File file = writeToExternal(mPdfName);
                    // A failed copy is reported like any other file problem.
                    if (file == null) throw new IOException("Report copy failed: " + mPdfName);
                    startMuPDF(Uri.fromFile(file));
                }
            } catch (Exception e) {
                publishProgress(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            // Each run publishes at most one exception, as the first element.
            Exception e = values[0];
            if (e instanceof NoConnectionException) {
                Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            } else if (e instanceof NoHttpResponseException) {
                Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
            } else if (e instanceof IOException && !(e instanceof InterruptedIOException)) {
                Toast.makeText(getActivity(), getString(R.string.pdf_creation_problem), Toast.LENGTH_LONG).show();
            }

            // Interruptions and cancelled runs keep the screen open. Other errors close it,
            // including types that got no message above.
            if (e != null && !(e instanceof InterruptedException) && !(e instanceof InterruptedIOException) && !isCancelled()) {
                e.printStackTrace();
                mCallbacks.getNavigationHelper().removeFragment();
            }
        }

        private void startMuPDF(Uri fileData) {
            Intent intent = new Intent(getActivity(), MuPDFActivity.class);
            intent.setData(fileData);
            intent.putExtra("fileUrl", mPdfName);
            intent.putExtra("title", mTitle);
            MuPDFActivity.RECREATED_WITH_PROCESS = false;
            // Started from the activity with its request code, so the result goes to the activity.
            getActivity().startActivityForResult(intent, MainActivity.PDF_VIEWER);
        }
    }
}
