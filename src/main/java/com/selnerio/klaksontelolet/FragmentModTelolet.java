/*
 * Shows the customisable page of eight sound buttons, each playing a bundled raw sound unless the
 * hosting MainActivity holds a custom URI for that slot in customPlayerUriString. One touch
 * listener plays on press and stops on release through the activity's mediaPlayerPool. It reports
 * holds of 500 ms or more to the activity and counts quick repeated taps on one button to open the
 * audio picker for that button. The modthis button opens the same picker for whichever button was
 * touched last. Press timing is split between the activity's shared startPress and this fragment's
 * own lastButton, lastPress and touchCount, and a help dialog appears when the page becomes
 * visible until it has been shown once.
 */
package com.selnerio.klaksontelolet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class FragmentModTelolet extends Fragment {
    private final static String TAG = "FragmentModTelolet";

    /**
     * Host activity as listener, set in onAttach and cleared again in onDetach, onPause, onStop
     * and onResume.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Defines the array used to keep track of the telolet click count.
     */
    private final int[] touchCount = new int[1];
    /**
     * Button tapped last in a quick-tap run; newInstance sets -1, which the repeat check accepts
     * as matching any button.
     */
    private final int[] lastButton = new int[1];
    /**
     * Time of the previous release, used to measure the gap before the next press.
     */
    private final long[] lastPress = new long[1];
    /**
     * Zero-based index of the most recently touched button, 0 until one is touched; the modthis
     * button opens the picker for this slot.
     */
    int lastId = 0;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentModTelolet.
     */
    public static FragmentModTelolet newInstance() {
        FragmentModTelolet fragment = new FragmentModTelolet();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.lastButton[0] = -1;

        return fragment;
    }

    public FragmentModTelolet() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Log.d(TAG, "No arguments specified");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        System.out.println("MOD Loaded");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mod_telolet, container, false);

        // Click Listener for buttons
        ImageButton telolet1 = rootView.findViewById(R.id.button1);
        ImageButton telolet2 = rootView.findViewById(R.id.button2);
        ImageButton telolet3 = rootView.findViewById(R.id.button3);
        ImageButton telolet4 = rootView.findViewById(R.id.button4);
        ImageButton telolet5 = rootView.findViewById(R.id.button5);
        ImageButton telolet6 = rootView.findViewById(R.id.button6);
        ImageButton telolet7 = rootView.findViewById(R.id.button7);
        ImageButton telolet8 = rootView.findViewById(R.id.button8);

        ImageButton modthis = rootView.findViewById(R.id.modthis);

        modthis.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MainActivity parent = (MainActivity) getActivity();
                parent.browseAudioFile(lastId);
            }
        });


        View.OnTouchListener myTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    v.setPressed(true);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                MainActivity parent = (MainActivity) getActivity();
                // Tags are zero-based: id indexes customPlayerUriString and idButton names the
                // bundled file, so tag "2" falls back to raw/tab1_sound3.
                int id = Integer.parseInt(v.getTag().toString());
                int idButton = id + 1;
                // Updated on every touch event, not only on presses.
                lastId = id;

                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    // A null entry means no custom sound has been chosen for this slot.
                    if (parent.customPlayerUriString[id] == null) {
                        parent.mediaPlayerPool.play("android.resource://com.selnerio.klaksontelolet/raw/tab1_sound"+ idButton);
                    } else {
                        parent.mediaPlayerPool.play(parent.customPlayerUriString[id]);
                    }
                    parent.startPress[0] = System.currentTimeMillis();
                } else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Stop chooses the URI by the same rule as play, so it names the sound that
                    // was started.
                    if (parent.customPlayerUriString[id] == null) {
                        parent.mediaPlayerPool.stop("android.resource://com.selnerio.klaksontelolet/raw/tab1_sound" + idButton);
                    } else {
                        parent.mediaPlayerPool.stop(parent.customPlayerUriString[id]);
                    }

                    Log.d("test", "Time " + (System.currentTimeMillis() - parent.startPress[0]));
                    // A hold of 500 ms or more counts with the activity and ends any run of quick
                    // taps.
                    if (System.currentTimeMillis() - parent.startPress[0] >= 500) {
                        parent.addTeloletCount();
                        parent.startPress[0] = System.currentTimeMillis();
                        touchCount[0] = 0;
                    } else {
                        // quick taps on the same button open the audio picker after enough repeats
                        if ((lastButton[0] == -1 || lastButton[0] == id) && parent.startPress[0] - lastPress[0] < 500) {
                            touchCount[0]++;
                            if (touchCount[0] >= 9) {
                                parent.browseAudioFile(id);
                                touchCount[0] = 0;
                            }
                        } else {
                            touchCount[0] = 0;
                        }
                        lastButton[0] = id;
                        parent.startPress[0] = System.currentTimeMillis();
                    }
                    // Recorded after both short and long presses, so every release starts the gap
                    // timing for the next press.
                    lastPress[0] = System.currentTimeMillis();
                }

                return false;
            }
        };

        telolet1.setOnTouchListener(myTouchListener);
        telolet2.setOnTouchListener(myTouchListener);
        telolet3.setOnTouchListener(myTouchListener);
        telolet4.setOnTouchListener(myTouchListener);
        telolet5.setOnTouchListener(myTouchListener);
        telolet6.setOnTouchListener(myTouchListener);
        telolet7.setOnTouchListener(myTouchListener);
        telolet8.setOnTouchListener(myTouchListener);

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // parent is used only inside the isVisible branch, where the fragment is showing and
        // therefore attached.
        MainActivity parent = (MainActivity) getActivity();
        if (this.isVisible())
        {
            // stop all sounds when the fragment is being hidden
            if (!isVisibleToUser)
            {
                parent.mediaPlayerPool.stopAll();
            }
        }

        if (isVisibleToUser) {
            // Get Activity
            Activity act = getActivity();

            // The hint can arrive while the fragment is not attached, and getActivity then returns
            // null.
            if (act != null) {
                // Get Shared Preferences
                SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);

                // Check if the help dialog was already shown
                boolean helpShown = sharedPref.getBoolean("mod_custom_shown_new", false);

                if (!helpShown) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.mod_audio_title));
                    alertDialog.setMessage(getString(R.string.mod_audio_message));
                    alertDialog.setIcon(R.drawable.megaphone);
                    alertDialog.show();

                    // Store Shared Preferences Variable
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("mod_custom_shown_new", true);
                    // commit writes synchronously, so the flag is stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        System.out.println("onAttach");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The host must implement the listener interface, or attaching throws.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        System.out.println("onDetach");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        System.out.println("onPause");
        super.onPause();
        mListener = null;
    }

    @Override
    public void onStop() {
        System.out.println("onStop");
        super.onStop();
        mListener = null;
    }

    @Override
    public void onResume() {
        System.out.println("onResume66");
        super.onResume();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
