/*
 * Shows one downloaded tab as a page of eight sound buttons plus a delete button, all working
 * through the hosting MainActivity. A single touch listener maps each button's tag to a sound
 * number and builds the path of that tab's .ogg file under the app's files directory. It starts
 * the sound on press and stops it on release through the activity's mediaPlayerPool. Press timing
 * lives in the activity's startPress and lastButton fields, so it is shared with any other code
 * that writes them. The tab id comes from newInstance, is read back from the arguments in
 * onCreate, and feeds both the sound paths and the delete request.
 */
package com.selnerio.klaksontelolet;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class FragmentDownloadedTelolet extends Fragment {
    private static String TAG = "FragmentDownloadedTelolet";

    // id of the downloaded tab shown by this fragment
    private String idTelolet;

    /**
     * Host activity as listener, set in onAttach and cleared in onDetach; onButtonPressed forwards
     * only while it is set.
     */
    private OnFragmentInteractionListener mListener;

    public FragmentDownloadedTelolet() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param idTelolet id of the downloaded tab
     * @return A new instance of fragment FragmentDownloadedTelolet.
     */
    public static FragmentDownloadedTelolet newInstance(String idTelolet) {
        FragmentDownloadedTelolet fragment = new FragmentDownloadedTelolet();
        Bundle args = new Bundle();
        // The id is kept in the arguments too, so a page restored with the activity keeps its tab.
        args.putString("idTelolet", idTelolet);
        fragment.setArguments(args);
        // Also set directly, so the instance carries its id even before onCreate runs.
        fragment.idTelolet = idTelolet;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Log.d(TAG, "NO Arguments specified");
            // Restores idTelolet from the arguments; on a recreated fragment this is the only
            // place the field gets its value.
            idTelolet = getArguments().getString("idTelolet");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_downloaded_telolet, container, false);

        // Click Listener for buttons
        ImageButton telolet1 = rootView.findViewById(R.id.button1);
        ImageButton telolet2 = rootView.findViewById(R.id.button2);
        ImageButton telolet3 = rootView.findViewById(R.id.button3);
        ImageButton telolet4 = rootView.findViewById(R.id.button4);
        ImageButton telolet5 = rootView.findViewById(R.id.button5);
        ImageButton telolet6 = rootView.findViewById(R.id.button6);
        ImageButton telolet7 = rootView.findViewById(R.id.button7);
        ImageButton telolet8 = rootView.findViewById(R.id.button8);

        // One listener serves all eight buttons, which are told apart only by their tags, so each
        // tag must parse as an integer.
        View.OnTouchListener touchListener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    v.setPressed(true);
                } catch (Exception e){
                    Log.e(TAG, e.toString());
                }
                MainActivity parent = (MainActivity) getActivity();
                // Tags are zero-based and file names one-based: with tag "0" and idTelolet "3" the
                // path ends in /KlaksonTelolet/tab3/tab3_sound1.ogg.
                int idButton = Integer.parseInt(v.getTag().toString()) + 1;
                String completePath = parent.getApplicationContext().getFilesDir() + "/KlaksonTelolet/tab" + idTelolet + "/tab" + idTelolet + "_sound" + idButton + ".ogg";

                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    parent.mediaPlayerPool.play(completePath);
                    parent.startPress[0] = System.currentTimeMillis();
                    parent.lastButton = idButton;
                    // Returning true on the down event keeps the later up or cancel events of the
                    // same gesture coming to this listener.
                    return true;
                } else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Stops with the same path string that play was given on the down event.
                    parent.mediaPlayerPool.stop(completePath);
                    // Counts only holds of at least 500 ms: down at 1000 and up at 1600 gives 600,
                    // so the activity count rises and startPress moves to 1600, while a 300 ms tap
                    // only stops the sound.
                    if ( System.currentTimeMillis() - parent.startPress[0] >= 500 ) {
                        parent.addTeloletCount();
                        parent.startPress[0] = System.currentTimeMillis();
                    }
                 }
                return false;
            }
        };

        telolet1.setOnTouchListener(touchListener);
        telolet2.setOnTouchListener(touchListener);
        telolet3.setOnTouchListener(touchListener);
        telolet4.setOnTouchListener(touchListener);
        telolet5.setOnTouchListener(touchListener);
        telolet6.setOnTouchListener(touchListener);
        telolet7.setOnTouchListener(touchListener);
        telolet8.setOnTouchListener(touchListener);

        ImageButton deleteThisTab = rootView.findViewById(R.id.deletethis);
        deleteThisTab.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MainActivity parent = (MainActivity) getActivity();
                // Removal is left to the activity, keyed by the same id used in the sound paths.
                parent.deleteDownloadedTab(idTelolet);
            }
        });
        return rootView;
    }

    @Override
    public String toString(){
        // Returns the bare id, without the "Tab " prefix that DownloadedTelolet adds.
        return idTelolet;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        MainActivity parent = (MainActivity) getActivity();
        // isVisible is false until the view is showing, so parent is only used once the fragment
        // is attached, and sounds stop only on a visible-to-hidden change.
        if (this.isVisible())
        {
            // stop all sounds when the fragment is being hidden
            if (!isVisibleToUser)
            {
                parent.mediaPlayerPool.stopAll();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
