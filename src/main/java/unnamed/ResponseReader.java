/*
 * Connects a socket on its own daemon thread and splits the incoming bytes into whole frames,
 * which the session thread collects with readFrom; send writes from the caller's thread. The
 * volatile state and status fields are shared between the two threads: the session sets state 3 to
 * stop the reader, and the reader reports its progress through status.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Queue;
import java.util.Vector;

public final class ResponseReader implements Runnable {
	// 3 asks the reader to close.
	public volatile int state;
	private volatile int status = 1;
	private volatile IOException failure;
	private final String address;
	private final Socket socket = new Socket();
	private OutputStream out;
	private final Vector frames = new Vector();

	public ResponseReader(String address) {
		this.address = address;
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	// 1 connecting, 2 open, 0 closed or lost; throws when connecting failed.
	public final int status() {
		if (failure != null) {
			throw new IllegalStateException(failure);
		}
		return state == 3 ? 0 : status;
	}

	public final void readFrom(Queue<Packet> queue) {
		synchronized (frames) {
			while (!frames.isEmpty()) {
				queue.add((Packet) frames.remove(0));
			}
		}
	}

	public final synchronized void send(Packet packet) {
		try {
			if (status == 2 && state != 3) {
				out.write(packet.buffer, 0, packet.length);
				out.flush();
			}
		} catch (IOException ex) {
			status = 0;
		}
	}

	public final void run() {
		int colon = address.lastIndexOf(':');
		try {
			// The address is host:port, split at the last colon. The connect timeout is 10
			// seconds, and reads time out every 100 ms so fill can check state between them.
			socket.connect(new InetSocketAddress(address.substring(0, colon),
					Integer.parseInt(address.substring(colon + 1))), 10000);
			socket.setSoTimeout(100);
			out = socket.getOutputStream();
		} catch (IOException ex) {
			failure = ex;
			return;
		}
		// Set only after out is assigned, so a send that sees status 2 finds out ready.
		status = 2;
		try {
			InputStream in = socket.getInputStream();
			while (true) {
				byte[] head = fill(in, new byte[6], 0);
				// Frame size is 6 plus the length in header bytes 4 and 5: bytes 0x01 0x02 give
				// 264.
				byte[] frame = Arrays.copyOf(head, 6 + ((head[4] & 255) << 8 | head[5] & 255));
				fill(in, frame, 6);
				synchronized (frames) {
					frames.addElement(new Packet().write(frame));
				}
			}
		} catch (IOException ex) {
			status = 0;
		}
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	// Reads until data is full, looking at state between reads.
	private byte[] fill(InputStream in, byte[] data, int offset) throws IOException {
		while (offset < data.length) {
			if (state == 3) {
				throw new IOException("closed");
			}
			try {
				int count = in.read(data, offset, data.length - offset);
				// End of stream throws, and the catch in run turns that into status 0.
				if (count < 0) {
					throw new IOException("lost");
				}
				offset += count;
			} catch (SocketTimeoutException ex) {
			}
		}
		return data;
	}
}
