/*
 * Reads the list of remote journals out of a raw journal information buffer. The constructor keeps
 * the byte array itself, not a copy, along with its valid length. getRemoteJournals then checks
 * the header fields and walks fixed-size entries. Any failed check returns null instead of a
 * partial list.
 */
package com.melletra.sqdr.mgr.server;

import com.ibm.as400.access.AS400Text;
import com.melletra.sqdr.mgr.client.RemoteJournal;
import com.melletra.util.NumericConverter;

public class JournalInfo {
	private byte[] buffer;
	private int length;
	
	public JournalInfo(byte[] outputData, int outputDataLength) {
		buffer = outputData;
		length = outputDataLength;
	}
	
	RemoteJournal[] getRemoteJournals() {
		//
		// Offsets into the returned journal information.
		//
		final int BytesReturnedOffset = 0;
		final int BytesAvailableOffset = 4;
		final int FormatNameOffset = 8;
		final int ReceiverStatusOffset = 448;
		final int DocNameCCSIDOffset = 8;
		final int DocNameOffsetOffset = 4;
		final int DocNameLengthIndexOffset = 16;
		final int CountOfDocNameEntriesOffset = 12;
		
		// A null buffer or one shorter than 456 bytes returns null before any field is read.
		if ( (buffer == null) || (length < 456 ) )
			return null;
       	int receiverPartStatus = NumericConverter.bytesToInt(buffer, ReceiverStatusOffset, false);
    	if (receiverPartStatus < 1)
    		return null;
    	
       	int bytesReturned = NumericConverter.bytesToInt(buffer, BytesReturnedOffset, false);
       	int bytesAvailable = NumericConverter.bytesToInt(buffer, BytesAvailableOffset, false);
       	
       	// Fewer bytes returned than available means the data was cut off, so no list is built.
       	if (bytesReturned < bytesAvailable)
       		return null;
       	
       	// The word at byte 8 is a position, and 4 past it is the key number, so a value of 0 or
       	// less fails the check below. For example, a value of 460 puts the key at 464, the data
       	// offset field at 468, the header length at 472, the entry count at 476 and the element
       	// length at 480.
       	int offset = NumericConverter.bytesToInt(buffer, FormatNameOffset, false) + 4;
       	
       	//
       	// The key entry must be key 3, which holds the remote journal list.
       	//
       	if ( (offset <= 4) || NumericConverter.bytesToInt(buffer, offset, false) != 3)
       		return null;
       	
       	int numDocNameElementsFound = NumericConverter.bytesToInt(buffer, offset+CountOfDocNameEntriesOffset, false);
       	
       	if (numDocNameElementsFound <= 0)
       		return null;
       	
       	int docNameCCSIDLength = NumericConverter.bytesToInt(buffer, offset+DocNameCCSIDOffset, false);
       	int docNameOffsetElementLength = NumericConverter.bytesToInt(buffer, offset+DocNameLengthIndexOffset, false);
       	
       	// Data starts at the key position plus the offset stored at key + 4, then past the area
       	// whose length is stored at key + 8.
       	offset += NumericConverter.bytesToInt(buffer, offset+DocNameOffsetOffset, false);
       	
       	RemoteJournal[] retval = new RemoteJournal[numDocNameElementsFound];
       	offset += docNameCCSIDLength;
       	
       	AS400Text char38Converter = new AS400Text(38);
       	
       	for (int i=0; i<numDocNameElementsFound; i++) {
       		String entry = (String)char38Converter.toObject(buffer, offset);
       		RemoteJournal remote = new RemoteJournal();
       		// Each 38-character entry holds the database name in columns 0 to 17, the journal name
       		// in 18 to 27 and its library in 28 to 37, each trimmed.
       		remote.setRdb(entry.substring(0,18).trim());
       		remote.setJrnname(entry.substring(18,28).trim());
       		remote.setJrnlib(entry.substring(28,38).trim());
       		retval[i] = remote;
       		offset += docNameOffsetElementLength;
       	}
		return retval;
	}
}
