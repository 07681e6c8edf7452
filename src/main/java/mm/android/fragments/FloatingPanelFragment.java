/*
 * Hosts a stack of child fragments in the panel_content container and keeps touches from reaching
 * views beneath the panel. Back navigation first lets the current child pop its own stack, and
 * only then pops this panel's child stack.
 */
package mm.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import mm.android.R;

public class FloatingPanelFragment extends BaseFragment
{
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// consume all touches so they don't reach views below the panel
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
	}
	
	public void pushFragment(Fragment f, boolean withAnimation)
	{
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.panel_content, f, "panel_content");
		// Each push adds a back-stack entry, so popStack returns to the previously shown child.
		ft.addToBackStack(null);

		if (withAnimation)
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		ft.commit();
	}
	
	public void pushFragment(Fragment f)
	{
		this.pushFragment(f, true);
	}

	@Override
	public boolean canPopStack()
	{
		Fragment f = getChildFragmentManager().findFragmentByTag("panel_content");

		// Nested stacks unwind innermost first: a child that can still pop goes ahead of this
		// panel's own stack.
		if (f instanceof BaseFragment && ((BaseFragment) f).canPopStack())
		{
			return true;
		}
		else
		{
			return super.canPopStack();
		}
	}
	
	public void popStack()
	{
		Fragment f = getChildFragmentManager().findFragmentByTag("panel_content");

		if (f instanceof BaseFragment && ((BaseFragment) f).canPopStack())
		{
			((BaseFragment) f).popStack();
		}
		else
		{
			super.popStack();
		}
	}
}
