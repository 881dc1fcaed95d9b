/*
 * Dialog fragment that hosts a stack of child fragments under a toolbar and tells its target
 * fragment when it is dismissed. newInstance packs the first child's class name, its arguments and
 * a tag into the fragment arguments, and onCreate unpacks them and shows that child. Later
 * children go through showFragment, each replacing the one before it on the child back stack.
 * popBackStack unwinds that stack by name, and onDismiss passes the stored tag to the target if
 * the target implements ContainerDismissListener.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Referenced classes of package com.evravex.spconnect3:
//            BaseFragment, ToolbarCloseListener, NavigationClickListener

public class ContainerDialogFragment extends BaseFragment {

    private String initFragmentClassName;
    private Bundle initFragmentArgs;
    private String containerTag;
    private ContainerDismissListener listener;
    private View rootView;

    public ContainerDialogFragment()
    {
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public void onDetach()
    {
        super.onDetach();
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // The target becomes the dismiss listener only if it implements the interface; otherwise
        // listener stays null and dismissal goes unreported.
        android.support.v4.app.Fragment target = getTargetFragment();
        if(target instanceof ContainerDismissListener)
            listener = (ContainerDismissListener)target;
    }

    public void onStop()
    {
        super.onStop();
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Arguments must already be set, as newInstance does; the tag is read on every creation,
        // including after a state restore, so onDismiss can always report it.
        containerTag = getArguments().getString("tag");
        // Only on first creation: after a restore the child fragment manager brings back its own
        // children, so adding the first child again would stack a duplicate.
        if(bundle == null)
        {
            bundle = getArguments();
            initFragmentClassName = bundle.getString("init_fragment_class_name");
            initFragmentArgs = bundle.getBundle("init_fragment_args");
            containerTag = bundle.getString("tag");
            android.support.v4.app.Fragment target = getTargetFragment();
            Bundle args = initFragmentArgs;
            showFragment(target, initFragmentClassName, args, "fragment_above_root");
        }
    }

    public void onDismiss(DialogInterface dialoginterface)
    {
        super.onDismiss(dialoginterface);
        ContainerDismissListener listener = this.listener;
        if(listener != null)
            listener.onFragmentDismissed(containerTag);
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        rootView = layoutinflater.inflate(com.evravex.spconnect3.R.layout.fragment_container_dialog_fragment, viewgroup, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(com.evravex.spconnect3.R.id.my_toolbar);
        toolbar.setOnMenuItemClickListener(new ToolbarCloseListener(this));
        toolbar.inflateMenu(com.evravex.spconnect3.R.menu.container_options_menu);
        // Menu item 0 is the first item of container_options_menu; its title is set in code to the
        // close string.
        toolbar.getMenu().getItem(0).setTitle(com.evravex.spconnect3.R.string.close);
        toolbar.setNavigationIcon(com.evravex.spconnect3.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        return rootView;
    }

    @Override
    public void popBackStack(String s)
    {
        // An inclusive pop removes the named entry too; for example, popping "fragment_above_root"
        // takes off the first child and every child shown after it.
        getChildFragmentManager().popBackStack(s, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showFragment(android.support.v4.app.Fragment target, String className, Bundle args, String backStackName)
    {
        // Class name and arguments go through Fragment.instantiate, which needs a public
        // no-argument constructor on the named class.
        android.support.v4.app.Fragment fragment = android.support.v4.app.Fragment.instantiate(getActivity(), className, args);
        // A target outside the child fragment manager can't be a child's target; such children
        // reach it through this container's own target.
        if(target != null && target.getFragmentManager() == getChildFragmentManager())
            fragment.setTargetFragment(target, 0);
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Each child is its own back-stack entry under backStackName, so back navigation and
        // popBackStack can return to earlier children.
        transaction.addToBackStack(backStackName);
        transaction.replace(com.evravex.spconnect3.R.id.fragment_container, fragment, null);
        transaction.commit();
        // Runs the transaction now instead of later, so the new child is attached by the time this
        // method returns.
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * tag comes back unchanged in ContainerDismissListener.onFragmentDismissed; args may be null
     * and become the first child's arguments.
     */
    public static ContainerDialogFragment newInstance(String className, Bundle args, String tag)
    {
        ContainerDialogFragment containerdialogfragment = new ContainerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("init_fragment_class_name", className);
        arguments.putBundle("init_fragment_args", args);
        arguments.putString("tag", tag);
        containerdialogfragment.setArguments(arguments);
        return containerdialogfragment;
    }

    public interface ContainerDismissListener {

        void onFragmentDismissed(String s);
    }

}
