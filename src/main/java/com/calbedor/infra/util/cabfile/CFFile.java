/*
 * Plain record of one file entry's fields as read from a cabinet.
 */
package com.calbedor.infra.util.cabfile;

class CFFile
{
  long cbFile;
  long uoffFolderStart;
  int iFolder;
  int date;
  int time;
  int attribs;
  byte[] szName;
}
