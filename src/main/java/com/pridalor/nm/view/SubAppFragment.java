package com.pridalor.nm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridalor.nm.ExtFragment;

/**
 * This is just a place holder fragment for sub-app.
 */
@SuppressWarnings("NullableProblems")
public class SubAppFragment extends ExtFragment
{
  public SubAppFragment () {
    // Required empty public constructor
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base class still runs its setup. Any view it puts in parentView is dropped below.
    super.onCreateView(inflater, container, savedInstanceState);
    // This fragment has no view of its own.
    parentView = null;
    return parentView;
  }
}
