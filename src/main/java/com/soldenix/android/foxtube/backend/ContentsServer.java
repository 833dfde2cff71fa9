/*
 * Serves files from the video cache directory over HTTP through NanoHTTPD on port 18889.
 */
package com.soldenix.android.foxtube.backend;

import com.soldenix.android.foxtube.util.Utils;

import java.io.File;
import java.io.IOException;

public class ContentsServer extends NanoHTTPD {

	public ContentsServer() throws IOException {
		super(18889, new File(Utils.getVideoCachePath()));
	}
	

}
