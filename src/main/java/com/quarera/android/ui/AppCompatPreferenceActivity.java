package com.quarera.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.a.a_2;
import android.support.v7.a.g;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that forwards content, menu, title and lifecycle calls to a g delegate.
 * setSupportActionBar hands a Toolbar to that delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{

    private g mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Here the delegate calls come before super.onCreate. In onPostCreate, onStop and
        // onDestroy they come after the super call. Keep this order.
        getDelegate().i();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    public a_2 getSupportActionBar()
    {
        return getDelegate().a();
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        getDelegate().a(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().b();
    }

    /**
     * Every setContentView overload and addContentView go only to the delegate, never to
     * PreferenceActivity.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        // super is not called, so menu invalidation goes only through the delegate.
        getDelegate().f();
    }

    /**
     * The delegate is created on first use and then reused. Every method reaches it through this
     * getter, never through the field directly.
     */
    private g getDelegate()
    {
        if (mDelegate == null)
        {
            mDelegate = g.a(this, null);
        }
        return mDelegate;
    }
}
