package com.evlelor.common;

import android.content.Context;

import com.evlelor.main.EvlelorApplication;
import com.evlelor.model.OperationModel;

import java.util.ArrayList;

/**
 * One command for the Ultimo band: its name and the operations that carry it out, in order, as
 * the band's GATT definitions in the database give them. BluetoothDeviceActor removes each
 * operation from the list as it performs it.
 */
public class BDACommand {

	public String commandName;
	public ArrayList<OperationModel> operationSequenceList;

	public BDACommand(Context context, String commandName) {
		this.commandName = commandName;
		EvlelorApplication appStorage = (EvlelorApplication) context.getApplicationContext();
		operationSequenceList = appStorage.getDbhelper().getOperationsOfCommand(commandName);
	}
}
