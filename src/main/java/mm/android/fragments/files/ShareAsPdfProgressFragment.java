/*
 * Converts one asset to PDF in the background while a horizontal progress dialog counts from 0 to
 * 100, then offers the resulting file through the system share chooser. Work starts only once the
 * session connects, with the asset id taken from the "assetid" argument. The operation reports
 * back through the Listener callbacks gotProgress, convertedDocument and failed. Success, failure
 * and user cancel all end in remove, which dismisses the dialog and takes this view-less fragment
 * out of its manager.
 */
package mm.android.fragments.files;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.io.File;

import mc.android.cache.SaveAsPdfOperation;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.BaseFragment;

public class ShareAsPdfProgressFragment extends BaseFragment implements SaveAsPdfOperation.Listener {

    private SaveAsPdfOperation op;
    private ProgressDialog dialog;

    public static final ShareAsPdfProgressFragment newInstance(Bundle args) {
        ShareAsPdfProgressFragment f = new ShareAsPdfProgressFragment();
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the op and dialog fields on this same object when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);

        String message = getResources().getString(R.string.processing_please_wait);

        //put up a progress dialog
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        // Pressing Back still cancels through the OnCancelListener, but a touch outside the dialog
        // is ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancel();
            }
        });
        dialog.show();


        //start the operation
        String assetid = getArguments().getString("assetid");
        op = new SaveAsPdfOperation(assetid, session, this);
        // The operation gets its input through the constructor, so execute is given no parameters.
        op.execute(new String[0]);
        sendEvent("Documents", "Export");

    }

    @Override
    public void convertedDocument(String filePath)
    {
        //start share intent
        //Create the URI from the media
        File media = new File(filePath);
        Uri uri = Uri.fromFile(media);

        //Create the intent
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        //Fill it with Data
        sharingIntent.setType("application/pdf");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_as_pdf_message_subject));
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

        //Fire!
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));

        remove();
    }
    @Override
    public void failed()
    {
        remove();
    }

    @Override
    public void gotProgress(int progress)
    {
        // remove sets dialog to null, so any progress reports that arrive after a cancel or after
        // completion are dropped.
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    private void cancel()
    {
        //stop the operation
        op.cancel(true);
        remove();
    }

    private void remove()
    {
        //close the progress dialog
        // and remove ourself from the activity
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second call to remove skip the dismiss, for example when
            // a cancel follows another end path.
            dialog = null;
        }
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commit();
    }


}
