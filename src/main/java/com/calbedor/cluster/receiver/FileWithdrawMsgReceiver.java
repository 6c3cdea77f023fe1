/*
 * Handles the cluster message "FILE.WITHDRAW" by removing a published path. A directory is renamed
 * to a temporary name in its parent, while a file is deleted together with its numbered copies.
 * Any further parameters name extra files to delete.
 */
package com.calbedor.cluster.receiver;

import com.calbedor.cluster.IClusterMsgReceiver;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyFile;

import java.io.File;

public class FileWithdrawMsgReceiver implements IClusterMsgReceiver {

	public void receive(BaseObj baseObj, int msgType) throws Exception {
		// 本类不处理该消息
	}

	public void receive(String msgType, String[] msgParams) throws Exception {
		if (!"FILE.WITHDRAW".equals(msgType))
			return;
		// At least one parameter is required; the first is the path to withdraw.
		String filePath = msgParams[0];
		File file = new File(filePath);
		if (!file.exists())
			return;
		if (file.isDirectory()) {
			boolean success = file.renameTo(new File(file.getParentFile(), CMyFile.getTempFileName()));
			if (!success)
				throw new Exception("Failed to withdraw folder: " + file);
		} else {
			// -- 如果是文件：	删除文件自身及其编号副本，再删除其余参数中的文件
			int sepIndex = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf(File.separatorChar));
			// The prefix ends at the first dot after the last separator: "/pub/a.tar.gz" gives
			// "/pub/a" and ".tar.gz", so copies are "/pub/a_1.tar.gz", "/pub/a_2.tar.gz". With no
			// dot the suffix is empty.
			int dotIndex = filePath.indexOf('.', sepIndex + 1);
			if (dotIndex < 0)
				dotIndex = filePath.length();
			String backupPrefix = filePath.substring(0, dotIndex);
			String backupSuffix = filePath.substring(dotIndex);
			int index = 1;
			// Deletes the file first, then each numbered copy in turn, stopping at the first
			// number that does not exist, so a gap in the numbering ends the sweep.
			do {
				file.delete();
				file = new File(backupPrefix + "_" + index + backupSuffix);
				index++;
			} while (file.exists());
			int msgCount = msgParams.length;
			for (int i = 1; i < msgCount; i++) {
				file = new File(msgParams[i]);
				if (file.exists())
					file.delete();	// 不做备份
			}
		}
	}

	public String[] registerMoniterMessages() {
		return new String[] { "FILE.WITHDRAW" };
	}

	public int[] registerMoniterWCMObjTypesOnAdd() {
		// No object-type events are registered; only the message name above is monitored.
		return null;
	}

	public int[] registerMoniterWCMObjTypesOnDel() {
		return null;
	}

	public int[] registerMoniterWCMObjTypesOnModify() {
		return null;
	}

	/**
	 * Prints "test" and ".txt", the same prefix and suffix split used for backup names.
	 */
	public static void main(String[] args) {
		String fileName = "test.txt";
		int dotIndex = fileName.indexOf('.');
		String prefix = fileName.substring(0, dotIndex);
		String sufix = fileName.substring(dotIndex);
		System.out.println(prefix);
		System.out.println(sufix);
	}
}
