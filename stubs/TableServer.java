/*
 * A plain stand-in for the game's server, which is not part of this project: it holds no game
 * logic and sends nothing by itself. Run it as `java stubs/TableServer.java PORT`. It accepts
 * clients, prints each line a client sends as `N< line` (N the client's number, from 0), and sends
 * each line typed on its standard input to every client, or to client N alone for a line `N>...`.
 * Whoever runs it plays the server by typing the messages (README.md lists them).
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TableServer
{
	private static final List<OutputStream> clients = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("listening on " + server.getLocalPort());
		Thread accept = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket s = server.accept();
					int n;
					synchronized (clients)
					{
						n = clients.size();
						clients.add(s.getOutputStream());
					}
					System.out.println("client " + n + " connected");
					new Thread(() -> read(n, s)).start();
				}
				catch (Exception e)
				{
					System.out.println(e);
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;)
		{
			int to = -1;
			int gt = line.indexOf('>');
			if (gt > 0 && line.substring(0, gt).matches("\\d+"))
			{
				to = Integer.parseInt(line.substring(0, gt));
				line = line.substring(gt + 1);
			}
			byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
			synchronized (clients)
			{
				for (int i = 0; i < clients.size(); i++)
				{
					if (to < 0 || to == i)
					{
						try
						{
							clients.get(i).write(bytes);
							clients.get(i).flush();
						}
						catch (Exception e)
						{
							System.out.println("client " + i + ": " + e);
						}
					}
				}
			}
		}
		System.exit(0);
	}

	private static void read(int n, Socket s)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				System.out.println(n + "< " + line);
			}
		}
		catch (Exception e)
		{
			System.out.println("client " + n + ": " + e);
		}
		System.out.println("client " + n + " left");
	}
}
