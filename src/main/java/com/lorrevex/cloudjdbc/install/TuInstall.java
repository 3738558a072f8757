package com.lorrevex.cloudjdbc.install;

import java.io.File;
import java.net.InetAddress;
import java.util.Base64;
import java.util.UUID;

public class TuInstall {

	public static void main(String[] args) {
		try{
			String user = args[0];
			String pword = args[1];
			String userHome = System.getProperty("user.home");
			String computerName = InetAddress.getLocalHost().getHostName();
			String dotDir = userHome + File.separator + ".lorrevex";
			File dotDirFile = new File(dotDir);
			if(!dotDirFile.exists()){
				dotDirFile.mkdir();
			}
			String connectionsFile = dotDir + File.separator + "connection.properties";
			File connectionsFileFile = new File(connectionsFile);
			if(!connectionsFileFile.exists()){
				String payload = user + "|" + pword + "|" + UUID.randomUUID().toString();
				byte[] b64 = Base64.getEncoder().encode(payload.getBytes());
				System.out.println(payload);
				System.out.println(new String(b64));
			}else{
				String payload = user + "|" + pword + "|" + UUID.randomUUID().toString();
				byte[] b64 = Base64.getEncoder().encode(payload.getBytes());
				System.out.println(payload);
				System.out.println(new String(b64));
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
