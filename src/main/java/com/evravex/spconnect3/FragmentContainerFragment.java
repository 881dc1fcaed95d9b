/*
 * Hosts a stack of child fragments, each created from a class name, inside one container view. On
 * first creation it reads the initial class name and arguments from its own arguments and shows
 * that fragment. Later showFragment calls replace the container contents and push a back stack
 * entry. popBackStack unwinds to a named entry. Activity results are passed on after a short delay
 * through a posted runnable.
 */
package com.evravex.spconnect3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * Fragment which allows a fragment to be instantiated by name and shown in a container.
 */
public class FragmentContainerFragment extends BaseFragment {

    public static String TAG = "FragmentContainer";
	private Bundle initFragmentArgs;
    private String initFragmentClassName;

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation the child fragment manager restores its own
        // fragments and back stack, so showing the initial fragment again would stack a duplicate.
        if (savedInstanceState==null) {
            Bundle arguments = getArguments();
            this.initFragmentClassName = arguments.getString("init_fragment_class_name");
            this.initFragmentArgs = arguments.getBundle("init_fragment_args");
            showFragment(null,initFragmentClassName, initFragmentArgs);
        }
    }

    public void showFragment(Fragment parent,String className, Bundle args) {
        showFragment(parent,className,args,null);
    }

    @Override
    @SuppressWarnings("deprecation")
	public void popBackStack(String name) {
        // POP_BACK_STACK_INCLUSIVE also removes the entry with the given name, not just the
        // entries above it.
        getChildFragmentManager().popBackStack(name,android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    @SuppressWarnings("deprecation")
	public void showFragment(Fragment parent, String className, Bundle args, String tagName) {

        Fragment dialogFragment = Fragment.instantiate(getActivity(), className,args);
        if (parent!=null) {
        	// Without a parent the new fragment has no target fragment; with one, request code 0
        	// is always used.
        	dialogFragment.setTargetFragment(parent, 0);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The tag is null when called through the three-argument overload, so that entry cannot be
        // found by name in popBackStack.
        transaction.addToBackStack(tagName);
        transaction.replace(R.id.fragment_container, dialogFragment, null);
        transaction.commit();
        // Runs the commit at once, so the new fragment is attached when this method returns.
        getChildFragmentManager().executePendingTransactions();
    }
	
    public static FragmentContainerFragment newInstance(String className, Bundle args) {
    	FragmentContainerFragment f = new FragmentContainerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("init_fragment_class_name", className);
        bundle.putBundle("init_fragment_args", args);
        // The title is a fixed string and does not come from the hosted fragment.
        bundle.putString("title", "Fragment Container");
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG,"onActivityResult("+requestCode+")");

        super.onActivityResult(requestCode,resultCode,data);
        // handle the activity result after a brief delay
        Handler h = new Handler();
        ActivityResultRunnable runnable = new ActivityResultRunnable(this, requestCode, resultCode, data);
        // The Handler is bound to the calling thread's looper, so the result is handled about 100
        // ms later on that thread, outside this callback.
        h.postDelayed(runnable, 100);
    }

}
