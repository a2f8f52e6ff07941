package com.pridalor.nm.model;

import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;

import com.pridalor.nm.view.custom.CustomButton;

import java.util.ArrayList;

/**
 * One row of an activation view and the input it holds. Rows that take no input stay empty.
 */
public class ActivationItem {
    public String name;
    public String value;
    public String prompt;
    public boolean required;
    public boolean isEmail;
    public AppCompatEditText et;
    public Spinner sp;
    public ArrayList<CustomButton> radioBtns;
    public int selectedIndex;
}
