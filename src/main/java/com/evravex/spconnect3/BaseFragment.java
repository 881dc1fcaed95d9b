/*
 * Fragment base over BaseFragment2 that stores its simple class name in the public tag field
 * during onCreate; every other lifecycle override here only calls the superclass.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.os.Bundle;

public class BaseFragment extends BaseFragment2 implements FragmentHost
{
	public String tag;
	
	public BaseFragment() 
	{
		super();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the superclass can already read the runtime
		// subclass's name rather than "BaseFragment".
		this.tag = this.getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		getParentFragment();
	}
	
}
