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
    private String tag2;
    private ContainerDismissListener listener;
    private View rootView;

    public ContainerDialogFragment()
    {
    }

    public void U()
    {
        super.U();
    }

    public void W()
    {
        super.W();
    }

    public void X()
    {
        super.X();
    }

    public void Y()
    {
        super.Y();
    }

    public void Z()
    {
        super.Z();
    }

    public void a(Activity activity)
    {
        super.a(activity);
    }

    public void aa()
    {
        super.aa();
    }

    public void b(Bundle bundle)
    {
        super.b(bundle);
        // The target fragment receives the dismiss callback only if it implements
        // ContainerDismissListener.
        android.support.v4.app.l target = G();
        if(target instanceof ContainerDismissListener)
            listener = (ContainerDismissListener)target;
    }

    public void ba()
    {
        super.ba();
    }

    public void c(Bundle bundle)
    {
        super.c(bundle);
        // The initial fragment is added only on first creation; after recreation the child
        // fragment manager restores it, and adding it again would stack a duplicate.
        if(bundle == null)
        {
            bundle = m();
            initFragmentClassName = bundle.getString("init_fragment_class_name");
            initFragmentArgs = bundle.getBundle("init_fragment_args");
            tag2 = bundle.getString("tag");
            android.support.v4.app.l target = G();
            Bundle args = initFragmentArgs;
            // The child is pushed onto a named back stack entry so popBackStack can remove it by
            // name.
            showFragment(target, initFragmentClassName, args, "fragment_above_root");
        }
    }

    public void onDismiss(DialogInterface dialoginterface)
    {
        super.onDismiss(dialoginterface);
        ContainerDismissListener listener = this.listener;
        // The tag from newInstance tells the listener which container was dismissed; it may be
        // null if none was passed.
        if(listener != null)
            listener.onFragmentDismissed(tag2);
    }

    public View a(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        rootView = layoutinflater.inflate(com.evravex.spconnect3.R.layout.fragment_container_dialog_fragment, viewgroup, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(com.evravex.spconnect3.R.id.my_toolbar);
        toolbar.setOnMenuItemClickListener(new ToolbarCloseListener(this));
        toolbar.inflateMenu(com.evravex.spconnect3.R.menu.container_options_menu);
        toolbar.getMenu().getItem(0).setTitle(com.evravex.spconnect3.R.string.close);
        toolbar.setNavigationIcon(com.evravex.spconnect3.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        return rootView;
    }

    @Override
    public void popBackStack(String s)
    {
        // Flag 1 also pops the named entry itself, not only the entries above it.
        n().a(s, 1);
    }

    @Override
    public void showFragment(android.support.v4.app.l target, String className, Bundle args, String backStackName)
    {
        // The target is passed on so the child can report results back to this container's target
        // fragment.
        android.support.v4.app.l fragment = android.support.v4.app.l.a(h(), className, args);
        if(target != null)
            fragment.a(target, 0);
        android.support.v4.app.F transaction = n().a();
        // 4097 is the standard open transition.
        transaction.a(4097);
        transaction.a(backStackName);
        transaction.b(com.evravex.spconnect3.R.id.fragment_container, fragment, null);
        transaction.a();
        // Runs the transaction at once so the child is in place before this method returns.
        n().b();
    }

    /**
     * Stores the child class name, its args and a tag in this fragment's arguments; c(Bundle)
     * reads them back under the same keys.
     */
    public static ContainerDialogFragment newInstance(String className, Bundle args, String tag)
    {
        ContainerDialogFragment containerdialogfragment = new ContainerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("init_fragment_class_name", className);
        arguments.putBundle("init_fragment_args", args);
        arguments.putString("tag", tag);
        containerdialogfragment.m(arguments);
        return containerdialogfragment;
    }

    public interface ContainerDismissListener {

        void onFragmentDismissed(String s);
    }

}
