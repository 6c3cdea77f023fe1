/*
 * Reports this host's machine code as computed by KeyAPI, either printed from main or returned by
 * identifyHost.
 */
package com.calbedor.infra.util.key;

import com.calbedor.crypt.KeyAPI;

public class MachineCodeDetector {

	
	public MachineCodeDetector() {
	}
	
	public static void main(String[] args){
		try {
			String machineCode = KeyAPI.getInstance().identifyHost();
			System.out.println(machineCode);
		} catch (Throwable t) {
			System.out.println("can't get machinecode, cause by:");
			t.printStackTrace(System.out);
		}
	}
	
	/**
	 * Never throws: any failure comes back as an "Error:" string in place of a code.
	 */
	public static String identifyHost(){
		try {
			return KeyAPI.getInstance().identifyHost();
		} catch (Throwable t) {
			return "Error: can't get code, caused by "+t;
		}
	}
	
}
