/*
 * Collects one-day time windows for a network request. Each addnode call appends a map holding
 * starttime and endtime as whole-number strings, and gettimenodes returns the live list for the
 * caller to send. The startTime and endTime fields keep only the window added most recently.
 */
package com.tortavia.clingsdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DaysTimenodesForNetworkreq {

    private long startTime;
    private long endTime;
    private List<Map<String, Object> > timenodes = new ArrayList<Map<String, Object> >();

    public void addnode(long _startTime)
    {
        if(this.timenodes == null)
        {
            timenodes = new ArrayList<Map<String, Object>>();
        }
        this.startTime = _startTime;
        // The window is one day of seconds, inclusive at both ends: a start of 1000 gives an end
        // of 1000 + 86400 - 1 = 87399.
        this.endTime   = _startTime + 86400 - 1;

        Map<String, Object> node_map = new HashMap<String, Object>();
        // %.0f prints the value with no decimals and no grouping, and Locale.US fixes the digits
        // and format whatever the device locale.
        node_map.put("starttime", String.format(Locale.US,"%.0f", (double)startTime));
        node_map.put("endtime", String.format(Locale.US,"%.0f", (double)endTime));

        timenodes.add(node_map);
    }

    public List<Map<String, Object> > gettimenodes()
    {
        return this.timenodes;
    }

    public int size()
    {
        return this.timenodes.size();
    }

    public String toString()
    {
        return this.timenodes.toString();
    }
}
