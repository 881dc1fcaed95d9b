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
	public void U() 
	{
		super.U();
	}
	
	@Override
	public void W() 
	{
		super.W();
	}
	
	@Override
	public void X() 
	{
		super.X();
	}
	
	@Override
	public void Y() 
	{
		super.Y();
	}
	
	@Override
	public void Z() 
	{
		super.Z();
	}
	
	@Override
	public void a(Activity activity) 
	{
		super.a(activity);
	}
	
	@Override
	public void aa() 
	{
		super.aa();
	}
	
	@Override
	public void b(Bundle savedInstanceState) 
	{
		super.b(savedInstanceState);
	}
	
	@Override
	public void ba()
	{
		super.ba();
	}
	
	@Override
	public void c(Bundle savedInstanceState)
	{
		// Set the tag before the superclass call so that code run during the call already sees it.
		this.tag = this.getClass().getSimpleName();
		super.c(savedInstanceState);
		y();
	}
	
}
