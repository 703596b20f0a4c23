package ibase.bankIntegration.unsHsbc;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import ibase.bankIntegration.CommonMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.json.JsonObject;

public class SFTPFileUploader {

	/**
	 * The connection settings are static; the constructor fills them, and uploadFile constructs an
	 * instance from the JSON it is given before it connects.
	 */
	private static String SFTP_HOST = "";
	private static int SFTP_PORT = 0;
	private static String SFTP_USERNAME = "";
	private static String PRIVATE_KEY_PATH = "";

	SFTPFileUploader(JsonObject sftpDetailsJSON) {
		SFTP_HOST = CommonMethods.getValueFromJson(sftpDetailsJSON, "host_name");
		// A missing or non-numeric "port" value makes parseInt throw NumberFormatException here,
		// so the constructor fails.
		SFTP_PORT = Integer.parseInt(CommonMethods.getValueFromJson(sftpDetailsJSON, "port"));
		SFTP_USERNAME = CommonMethods.getValueFromJson(sftpDetailsJSON, "username");
		PRIVATE_KEY_PATH = CommonMethods.getValueFromJson(sftpDetailsJSON, "private_key_file_path");

	}

	public static void uploadFile(String localFilePath, String remoteFilePath, JsonObject sftpDetailsJSON) throws JSchException, SftpException, IOException {
		new SFTPFileUploader(sftpDetailsJSON);
		JSch jsch = new JSch();
		Session session = null;
		ChannelSftp channelSftp = null;
		InputStream inputStream = null;
		try {
			jsch.addIdentity(PRIVATE_KEY_PATH);
			// The host key must already be listed in the current user's known_hosts file, because
			// strict checking below rejects any host that is not there.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			session = jsch.getSession(SFTP_USERNAME, SFTP_HOST, SFTP_PORT);
			session.setConfig("StrictHostKeyChecking", "yes");
			// Failures here and in every later step are printed and thrown on to the caller.
			session.connect();
			channelSftp = (ChannelSftp) session.openChannel("sftp");

			channelSftp.connect();
			// Extract the remote directory from the full remote file path
			String remoteDirectory = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/"));
			// Create the remote directory if it doesn't exist
			createRemoteDirectory(channelSftp, remoteDirectory);

			// The stream opens only after the remote directory exists, so a directory failure
			// leaves no local file handle to clean up.
			inputStream = new FileInputStream(localFilePath);
			channelSftp.put(inputStream, remoteFilePath);
			System.out.println("File uploaded successfully.");

		} catch (JSchException | SftpException | IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Channel closes before session because the channel runs over the session.
			if (channelSftp != null && channelSftp.isConnected()) {
				channelSftp.disconnect();
			}
			if (session != null && session.isConnected()) {
				session.disconnect();
			}
		}
	}
	private static void createRemoteDirectory(ChannelSftp channelSftp, String directory) throws SftpException {
		try {
			// If the whole path can be entered at once, nothing is created; otherwise the path is
			// walked one segment at a time, from the root when it is absolute.
			channelSftp.cd(directory);
		} catch (SftpException e) {
			// The directory doesn't exist, so create it
			String[] dirs = directory.split("/");
			if (directory.startsWith("/")) {
				channelSftp.cd("/");
			}
			for (String dir : dirs) {
				// Empty segments from a leading slash or doubled slashes are skipped, so a path
				// such as "/a/b" is walked as "a" then "b" from the root.
				if (dir.length() > 0) {
					try {
						channelSftp.cd(dir);
					} catch (SftpException ex) {
						// Each missing segment is created and entered in turn, so "a/b/c" with
						// only "a" present makes "b" and then "c".
						channelSftp.mkdir(dir);
						channelSftp.cd(dir);
					}
				}
			}
		}
	}
}
