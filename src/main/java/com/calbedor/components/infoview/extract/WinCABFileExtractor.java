/*
 * Extracts a CAB archive by running the configured external program with the /Y, /E and /L options
 * and then parsing its standard output. Lines starting "Extracting " yield the extracted file
 * paths, and lines starting "ERROR: " are joined into an error message. A non-zero exit code
 * raises an IOException carrying that message. An interrupt while waiting restores the thread's
 * interrupt flag and raises InterruptedIOException.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.components.infoview.CABFileExtractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.HashMap;

public class WinCABFileExtractor extends CABFileExtractor {
    private static final String EXTRACTING_FLAG = "Extracting ";

    private static final int EXTRACTING_FLAG_LENGTH = EXTRACTING_FLAG.length();

    private static final String ERROR_MSG_FLAG = "ERROR: ";

    private static final int ERROR_MSG_FLAG_LENGTH = ERROR_MSG_FLAG.length();

    private static final String OVERWRITE_FLAG = "/Y";

    private static final String EXTRACT_ALL_FLAG = "/E";

    private static final String TARGET_LOCATION_FLAG = "/L";

    public HashMap extract(String sCabFile, String sDestination) throws IOException {
        StringBuffer errorMessage = new StringBuffer();

        HashMap mapFiles = new HashMap();
        // Passing an argument array runs the program without a shell, so a path containing spaces
        // stays a single argument.
        String[] strCmdLine = new String[] { m_oConfig.getExtractProgram(), OVERWRITE_FLAG, EXTRACT_ALL_FLAG,
                TARGET_LOCATION_FLAG, sDestination, sCabFile };
        Process process = null;

        process = Runtime.getRuntime().exec(strCmdLine);
        InputStream is = process.getInputStream();
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader buffer = new BufferedReader(reader);
        String line;
        while ((line = buffer.readLine()) != null) {
            if (line.startsWith(EXTRACTING_FLAG))
                extractFileName(mapFiles, line.substring(EXTRACTING_FLAG_LENGTH));
            else if (line.startsWith(ERROR_MSG_FLAG))
                errorMessage.append(line.substring(ERROR_MSG_FLAG_LENGTH));
        }

        // The exit code is awaited once stdout reaches end of stream, as the process may not
        // yet have exited.
        int retCode;
        try {
            retCode = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the extract program");
        }

        if (retCode != 0) {
            // The message is empty if the program printed no ERROR line.
            throw new IOException(errorMessage.toString());
        }

        return mapFiles;
    }

    /**
     * The key is the text after the last backslash; for example, "C:\out\view1.xsl" gives
     * "view1.xsl". With no backslash, lastIndexOf returns -1, so the whole string is the key.
     * Duplicate base names overwrite earlier entries.
     */
    private void extractFileName(HashMap mapFiles, String sFullPathName) {
        String sKey = sFullPathName.substring(sFullPathName.lastIndexOf('\\') + 1);

        mapFiles.put(sKey, sFullPathName);
    }
}
