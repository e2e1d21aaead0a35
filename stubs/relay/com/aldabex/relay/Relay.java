/*
 * Stand-in for the relay server and the trading terminals behind it (a sign-in service and a host
 * program, which are not rebuilt here). It listens on port 9922, serves each connection on its own
 * thread and answers the relay protocol as the app's connection classes speak it, from the users in
 * stubs/users.txt and the accounts in stubs/accounts.txt. Quotes stay at the prices in the file;
 * a pip is worth 10 units of the account currency per lot. Tests and the start run it in their JVM.
 */
package com.aldabex.relay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

public class Relay {
	public static final int PORT = 9922;
	static final List<String> TYPES = Arrays.asList("BUY", "SELL", "BUY_LIMIT", "BUY_STOP", "SELL_LIMIT", "SELL_STOP");
	static final List<String> TIMEFRAMES = Arrays.asList("M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1");
	static final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static ServerSocket server;
	static Thread listener;
	static final List<Socket> clients = new ArrayList<Socket>();

	public static class Order {
		public int ticket;
		public String time, type, symbol;
		public double size, price, sl, tp, closePrice, profit;
		public boolean trailing;

		boolean buySide() { return type.startsWith("BUY"); }
		boolean pending() { return type.contains("_"); }
	}

	public static class Chart {
		public String symbol, timeframe;
		public int handle, scale = 2, mode = 0;
	}

	public static class Account {
		public String number, name, company, currency, demo, eaVersion, connectorVersion;
		public double balance;
		public final Map<String, double[]> symbols = new LinkedHashMap<String, double[]>();
		public final List<Order> orders = new ArrayList<Order>();
		public final List<Order> history = new ArrayList<Order>();
		public final List<Chart> charts = new ArrayList<Chart>();
		int nextTicket = 5001, nextHandle = 70001;

		double bid(String sym) { return symbols.get(sym)[0]; }
		double ask(String sym) { return symbols.get(sym)[0] + symbols.get(sym)[1]; }
		double pip(String sym) { return bid(sym) > 20 ? 0.01 : 0.0001; }
		String price(String sym, double value) { return String.format(Locale.US, bid(sym) > 20 ? "%.3f" : "%.5f", value); }
		/** The price an open order would close at now. */
		double closePrice(Order o) { return o.buySide() ? bid(o.symbol) : ask(o.symbol); }

		double profit(Order o) {
			if (o.pending()) return 0;
			double move = o.buySide() ? closePrice(o) - o.price : o.price - closePrice(o);
			return Math.round(move / pip(o.symbol) * o.size * 10 * 100) / 100.0;
		}

		Chart chart(String handle) {
			for (Chart c : charts) if (c.handle == Integer.parseInt(handle)) return c;
			throw new IllegalArgumentException("unknown chart " + handle);
		}

		Order order(String ticket) {
			for (Order o : orders) if (o.ticket == Integer.parseInt(ticket)) return o;
			throw new IllegalArgumentException("unknown ticket " + ticket);
		}

		void close(Order o) {
			orders.remove(o);
			if (o.pending()) return;
			o.closePrice = closePrice(o);
			o.profit = profit(o);
			balance += o.profit;
			history.add(o);
		}
	}

	/** Starts the stand-in once per JVM; later calls only make sure it is listening. */
	public static synchronized void start() throws IOException {
		if (server != null && !server.isClosed()) return;
		if (accounts.isEmpty()) reload();
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		final ServerSocket listening = server;
		listener = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket s = listening.accept();
					synchronized (clients) { clients.add(s); }
					Thread session = new Thread(() -> serve(s), "relay-session");
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "relay");
		listener.setDaemon(true);
		listener.start();
	}

	/** Stops listening and drops every connection, as a server that went down. */
	public static synchronized void stop() throws IOException, InterruptedException {
		if (server != null) server.close();
		if (listener != null) listener.join(5000);
		synchronized (clients) {
			for (Socket s : clients) s.close();
			clients.clear();
		}
	}

	/** Loads the users and accounts from the data files again, dropping all orders and charts. */
	public static synchronized void reload() throws IOException {
		users.clear();
		for (String[] f : rows("stubs/users.txt")) users.put(f[0], f);
		synchronized (accounts) {
			accounts.clear();
			for (String[] f : rows("stubs/accounts.txt")) {
				Account a = new Account();
				a.number = f[0]; a.name = f[1]; a.company = f[2]; a.currency = f[3]; a.demo = f[4];
				a.balance = Double.parseDouble(f[5]); a.eaVersion = f[6]; a.connectorVersion = f[7];
				for (String s : f[8].split(" ")) {
					String[] q = s.split(":");
					a.symbols.put(q[0], new double[] {Double.parseDouble(q[1]), Double.parseDouble(q[2])});
				}
				for (String s : f[9].split(",")) {
					Chart c = new Chart();
					c.symbol = s.split(" ")[0]; c.timeframe = s.split(" ")[1]; c.handle = a.nextHandle++;
					a.charts.add(c);
				}
				accounts.put(a.number, a);
			}
		}
	}

	public static Account account(String number) {
		synchronized (accounts) { return accounts.get(number); }
	}

	/** Runs one request line on the terminal's side, as a trade placed on the terminal itself. */
	public static String request(String line) {
		String[] p = line.split("/", -1);
		Account a = account(p[0]);
		synchronized (a) { return answer(a, p); }
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty()) rows.add(line.split("\\|"));
		return rows;
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String[] login = String.valueOf(in.readLine()).split("\\{@separator@\\}", 2);
			String[] user = users.get(login[0]);
			String reply = user == null || login.length < 2 || !user[1].equals(login[1]) ? "auth failed" : user[2];
			send(out, reply);
			if (!reply.equals("ok")) return;
			List<String> mine = Arrays.asList(user[3].split(" "));
			for (String request; (request = in.readLine()) != null;) {
				if (request.equals("get_accounts")) {
					send(out, user[3]);
					continue;
				}
				String[] p = request.split("/", -1);
				Account a = mine.contains(p[0]) ? account(p[0]) : null;
				if (a == null) {
					send(out, "error: unknown account " + p[0]);
				} else if (p.length == 7 && p[1].equals("get_screen")) {
					byte[] png;
					try {
						synchronized (a) { png = screen(a, p); }
					} catch (IllegalArgumentException e) {
						send(out, "error: " + e.getMessage());
						continue;
					}
					// The length line and the picture go out in one write; the app reads both from the socket unbuffered.
					ByteArrayOutputStream picture = new ByteArrayOutputStream();
					picture.write((png.length + "\n").getBytes(StandardCharsets.UTF_8));
					picture.write(png);
					out.write(picture.toByteArray());
					out.flush();
				} else {
					synchronized (a) { send(out, answer(a, p)); }
				}
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			synchronized (clients) { clients.remove(socket); }
		}
	}

	static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	static String answer(Account a, String[] p) {
		try {
			switch (p[1] + "/" + p.length) {
			case "get_info/2": {
				double profit = 0, margin = 0;
				for (Order o : a.orders) {
					profit += a.profit(o);
					if (!o.pending()) margin += o.size * 100000 * o.price / 100;
				}
				return a.company + "|" + a.name + "|" + a.number + "|" + a.currency + "|" + a.demo + "|" + money(a.balance) + "|"
						+ money(a.balance + profit) + "|" + money(margin) + "|" + money(profit) + "|" + a.eaVersion + "|" + a.connectorVersion;
			}
			case "get_quotes/3": {
				StringJoiner rows = new StringJoiner("&");
				for (String sym : p[2].split("&")) {
					if (!a.symbols.containsKey(sym)) return "error: unknown symbol " + sym;
					rows.add(sym + " " + a.price(sym, a.bid(sym)) + " " + a.price(sym, a.ask(sym)));
				}
				return rows.toString();
			}
			case "get_symbols/2":
				return a.symbols.size() + "|" + String.join("|", a.symbols.keySet());
			case "get_orders/2": {
				StringJoiner rows = new StringJoiner("&");
				for (Order o : a.orders)
					rows.add(fields(a, o) + "|0.00|" + money(a.profit(o)));
				return a.orders.isEmpty() ? "empty" : rows.toString();
			}
			case "get_order/3": {
				Order o = a.order(p[2]);
				String ts = o.trailing ? "on|" + Math.round(Math.abs(o.price - o.sl) / a.pip(o.symbol)) : "off|0";
				return fields(a, o) + "|" + ts + "|0.00|" + money(a.profit(o)) + "|"
						+ a.price(o.symbol, a.bid(o.symbol)) + " " + a.price(o.symbol, a.ask(o.symbol));
			}
			case "send_order/13": {
				Order o = new Order();
				o.symbol = p[2];
				o.type = p[3].toUpperCase(Locale.US);
				if (!a.symbols.containsKey(o.symbol)) return "error: unknown symbol " + o.symbol;
				if (!TYPES.contains(o.type)) return "error: unknown order type " + p[3];
				o.size = Double.parseDouble(p[4]);
				if (o.size <= 0) return "error: bad size " + p[4];
				Integer.parseInt(p[6]);
				o.price = o.pending() ? Double.parseDouble(p[5]) : o.buySide() ? a.ask(o.symbol) : a.bid(o.symbol);
				if (o.price <= 0) return "error: no price for a pending order";
				o.sl = level(a, o, p[7], p[9], o.price, false);
				o.tp = level(a, o, p[8], p[10], o.price, true);
				o.trailing = p[11].equals("on");
				o.time = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(new Date());
				o.ticket = a.nextTicket++;
				a.orders.add(o);
				return "ticket " + o.ticket;
			}
			case "modify_order/11": {
				Order o = a.order(p[2]);
				double price = Double.parseDouble(p[3]);
				if (o.pending() && price > 0) o.price = price;
				o.sl = level(a, o, p[4], p[6], p[7].equals("open") ? o.price : a.closePrice(o), false);
				o.tp = level(a, o, p[5], p[8], p[9].equals("open") ? o.price : a.closePrice(o), true);
				o.trailing = p[10].equals("on");
				return "modified " + o.ticket;
			}
			case "close_order/3": {
				Order o = a.order(p[2]);
				a.close(o);
				return o.pending() ? "deleted" : money(o.profit);
			}
			case "close_all/3": {
				int closed = 0;
				for (Order o : new ArrayList<Order>(a.orders))
					if (p[2].equals("all") || p[2].equals(o.symbol)) { a.close(o); closed++; }
				return "closed " + closed;
			}
			case "get_history/2": {
				StringJoiner rows = new StringJoiner("&");
				for (Order o : a.history)
					rows.add(fields(a, o) + "|0.00|" + money(o.profit));
				return a.history.isEmpty() ? "empty" : rows.toString();
			}
			case "get_charts/2": {
				StringJoiner rows = new StringJoiner("|");
				for (Chart c : a.charts) rows.add(c.symbol + " " + c.timeframe + " " + c.handle);
				return rows.toString();
			}
			case "new_chart/4": {
				if (!a.symbols.containsKey(p[2])) return "error: unknown symbol " + p[2];
				if (!TIMEFRAMES.contains(p[3])) return "error: unknown timeframe " + p[3];
				Chart c = new Chart();
				c.symbol = p[2]; c.timeframe = p[3]; c.handle = a.nextHandle++;
				a.charts.add(c);
				return Integer.toString(c.handle);
			}
			case "change_timeframe/4": {
				if (!TIMEFRAMES.contains(p[3])) return "error: unknown timeframe " + p[3];
				a.chart(p[2]).timeframe = p[3];
				return "timeframe " + p[3];
			}
			default:
				return "Command not processed";
			}
		} catch (NumberFormatException e) {
			return "error: bad number " + e.getMessage();
		} catch (IllegalArgumentException e) {
			return "error: " + e.getMessage();
		}
	}

	/** The order's fields that every order row starts with: ticket|time|type|size|symbol|price|sl|tp. */
	static String fields(Account a, Order o) {
		return o.ticket + "|" + o.time + "|" + o.type + "|" + o.size + "|" + o.symbol + "|" + a.price(o.symbol, o.price) + "|"
				+ a.price(o.symbol, o.sl) + "|" + a.price(o.symbol, o.tp);
	}

	/** An SL (or TP) level: a price as given, or a distance in pips from base, on the losing (or winning) side. */
	static double level(Account a, Order o, String value, String mode, double base, boolean takeProfit) {
		double v = Double.parseDouble(value);
		if (v == 0 || !mode.equals("pips")) return v;
		return base + (o.buySide() == takeProfit ? 1 : -1) * v * a.pip(o.symbol);
	}

	/**
	 * Draws the chart plainly: its symbol and timeframe seed the prices, the scale sets the bar count, the mode the style.
	 * A scale or mode of -1 keeps the chart's own, as the terminal's chart window does.
	 */
	static byte[] screen(Account a, String[] p) throws IOException {
		Chart c = a.chart(p[2]);
		int w = Integer.parseInt(p[3]), h = Integer.parseInt(p[4]), scale = Integer.parseInt(p[5]), mode = Integer.parseInt(p[6]);
		if (w <= 0 || h <= 0 || w > 4096 || h > 4096) throw new IllegalArgumentException("bad size " + w + "x" + h);
		if (scale > 5 || mode > 2) throw new IllegalArgumentException("bad scale or mode " + scale + "/" + mode);
		if (scale >= 0) c.scale = scale;
		if (mode >= 0) c.mode = mode;
		mode = c.mode;
		int bars = 256 >> c.scale;
		Random r = new Random((c.symbol + " " + c.timeframe).hashCode());
		double step = a.pip(c.symbol) * (TIMEFRAMES.indexOf(c.timeframe) + 1) * 3;
		double[][] ohlc = new double[bars][4];
		double last = a.bid(c.symbol), lo = last, hi = last;
		for (int i = bars - 1; i >= 0; i--) {
			double close = last, open = close + (r.nextDouble() - 0.5) * step * 4;
			ohlc[i] = new double[] {open, Math.max(open, close) + r.nextDouble() * step, Math.min(open, close) - r.nextDouble() * step, close};
			lo = Math.min(lo, ohlc[i][2]);
			hi = Math.max(hi, ohlc[i][1]);
			last = open;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		double slot = (double) w / bars, range = Math.max(hi - lo, 1e-9);
		int prevX = -1, prevY = -1;
		for (int i = 0; i < bars; i++) {
			int x = (int) (i * slot + slot / 2), half = Math.max(1, (int) (slot / 3));
			int[] y = new int[4];
			for (int k = 0; k < 4; k++) y[k] = (int) ((hi - ohlc[i][k]) / range * (h - 1));
			boolean up = ohlc[i][3] >= ohlc[i][0];
			if (mode == 2) {
				g.setColor(Color.YELLOW);
				if (prevX >= 0) g.drawLine(prevX, prevY, x, y[3]);
				prevX = x;
				prevY = y[3];
			} else if (mode == 0) {
				g.setColor(Color.GREEN);
				g.drawLine(x, y[1], x, y[2]);
				g.drawLine(x - half, y[0], x, y[0]);
				g.drawLine(x, y[3], x + half, y[3]);
			} else {
				g.setColor(up ? Color.GREEN : Color.RED);
				g.drawLine(x, y[1], x, y[2]);
				g.fillRect(x - half, Math.min(y[0], y[3]), 2 * half + 1, Math.abs(y[0] - y[3]) + 1);
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}
}
