package com.weltanor.app.ninjatowing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Line-based TCP client of MyService: one JSON object per line, UTF-8. A reader thread hands each
 * line and the close to the service; lines are written off the caller's thread.
 */
public class SmartSocket
{
	Socket socket;
	MyService service;
	ExecutorService writer = Executors.newSingleThreadExecutor();
	boolean closing = false;

	public SmartSocket(MyService service)
	{
		this.service = service;
	}

	// Blocks until connected; false when the host cannot be reached.
	public boolean Connect(String host, int port)
	{
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 10000);
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						String line;
						while ((line = in.readLine()) != null) { service.SocketLine(line); }
					}
					catch (Exception e) { if (!closing) { e.printStackTrace(); } }
					if (!closing) { service.SocketClosed(SmartSocket.this); }
				}
			}).start();
			return true;
		}
		catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	public void Send(final String line)
	{
		writer.execute(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					OutputStream out = socket.getOutputStream();
					out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
				catch (Exception e) { if (!closing) { e.printStackTrace(); } }
			}
		});
	}

	public void Close()
	{
		closing = true;
		writer.shutdown();
		try { socket.close(); }
		catch (Exception e) { e.printStackTrace(); }
	}
}
