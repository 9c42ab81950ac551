package com.peltalin.tdlink.hm.view;

/**
 * One slice of a ChartView pie: its amount, colour and name.
 */
public class ChartEntry {
    public double value;
    public int color;
    public String label;
}
