package bankserver;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

// Stand-in for the bank's SFTP server, on Apache MINA SSHD.
// Arguments: port, root folder (the client's "/"), authorized_keys file. Public-key login only;
// the host key is kept in the file host_key beside authorized_keys.
public class BankSftpServer {

	public static SshServer start(int port, Path root, Path authorizedKeys) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(authorizedKeys.resolveSibling("host_key")));
		server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		System.out.println("SFTP server listening on port " + server.getPort() + ", root " + root.toAbsolutePath());
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
		Thread.currentThread().join();
	}
}
