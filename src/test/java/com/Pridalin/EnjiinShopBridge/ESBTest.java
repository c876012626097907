/*
 * Runs the plug-in end to end: each test starts a ShopSite for module 7 on port 80 serving
 * shop.txt from the temp folder, loads the plug-in from target/classes into a Server rooted there,
 * and collects every log message through a handler on the root logger. run fills in the generated
 * files between a first and a second start, so only the second start is configured. await polls
 * because fetches run on scheduler threads. off stops the shop at once to free port 80 for the
 * next test.
 */
package com.Pridalin.EnjiinShopBridge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import shop.ShopSite;

// Runs the plug-in in the stand-in server, loaded by its plugin.yml from target/classes.
class ESBTest {
	@TempDir
	File dir;
	Server s;
	HttpServer shop;
	/**
	 * Filled from scheduler and server threads while the test thread reads it.
	 */
	List<String> out = new CopyOnWriteArrayList<>();
	/**
	 * The empty name is the root logger, so messages from both the Server's logger and the
	 * plug-in's logger reach h.
	 */
	Logger root = Logger.getLogger("");
	Handler h = new Handler() {
		public void publish(LogRecord r) {
			out.add(r.getMessage());
		}
		public void flush() {
		}
		public void close() {
		}
	};

	@BeforeEach
	void on() throws Exception {
		root.addHandler(h);
		shop = ShopSite.start(80, "7", new File(dir, "shop.txt"));
	}

	@AfterEach
	void off() {
		s.stop();
		shop.stop(0);
		root.removeHandler(h);
	}

	// (re)starts the server
	JavaPlugin start() throws Exception {
		if (s != null) {
			s.stop();
		}
		s = new Server(dir);
		return s.load(new File("target/classes"));
	}

	File file(String n) {
		return new File(dir, "EnjiinShopBridge/" + n);
	}

	String read(String n) throws Exception {
		return Files.readString(file(n).toPath());
	}

	void write(String n, String t) throws Exception {
		Files.writeString(file(n).toPath(), t);
	}

	// first start, then website, moduleid 7 and CheckDelay 1 filled in, the extra lines added,
	// Commands/VIP.txt written and the shop given its purchases; then the configured start
	JavaPlugin run(String purchases, String extra) throws Exception {
		start();
		// Each replace only acts if the generated config holds those exact texts. wrongModule
		// expects its appended moduleid: 8 line to win over the filled-in 7.
		write("config.txt", read("config.txt").replace("website: ", "website: localhost").replace("moduleid: ", "moduleid: 7")
			.replace("CheckDelay: 600", "CheckDelay: 1") + extra);
		write("Commands/VIP.txt", "#the rank\npex user <%player%> group set <&item&>\n");
		Files.writeString(new File(dir, "shop.txt").toPath(), purchases);
		return start();
	}

	long count(String m) {
		return out.stream().filter(x -> x.startsWith(m)).count();
	}

	void await(String m, long n) throws Exception {
		// Polls at most 100 times, 100 ms apart (about 10 s), then fails with m as the message.
		for (int i = 0; i < 100 && count(m) < n; i++) {
			Thread.sleep(100);
		}
		assertTrue(count(m) >= n, m);
	}

	// what reached the server's console
	List<String> shown() {
		return out.stream().filter(x -> x.startsWith("Console") || x.startsWith("Broadcast")).toList();
	}

	static final String F = "Fetching donation list";

	@Test
	void firstStart() throws Exception {
		assertFalse(start().isEnabled());
		assertTrue(file("config.txt").isFile() && file("donated.txt").isFile() && file("Commands").isDirectory());
		assertEquals("You must fill out the website setting!", out.get(out.size() - 1));
		write("config.txt", read("config.txt").replace("website: ", "website: localhost"));
		assertFalse(start().isEnabled());
		assertEquals("You must fill out the module id setting!", out.get(out.size() - 1));
	}

	@Test
	void check() throws Exception {
		run("VIP,Steve,1765800000,5.00\nSuper Package,Alex,1765800060,9.00\n", "alias:Super Package//VIP\n");
		await(F, 3);
		List<String> r = List.of("Console issued command: pex user Steve group set VIP", "Broadcast: " + ChatColor.GREEN + "Steve donated for VIP!",
			"Console issued command: pex user Alex group set VIP", "Broadcast: " + ChatColor.GREEN + "Alex donated for Super Package!");
		assertEquals(r, shown());
		// With donated.txt's first line dropped, this expects one player,item,date line per
		// reward, in fetch order. Alex keeps the bought name Super Package, though the alias ran
		// VIP's command.
		assertEquals("Steve,VIP,1765800000\nAlex,Super Package,1765800060\n", read("donated.txt").split("\n", 2)[1]);
		s.stop();
		long n = count(F);
		Thread.sleep(1500);
		assertEquals(n, count(F));
		start();
		await(F, n + 2);
		// Two more fetches after the restart give no new commands, since both purchases are
		// already in donated.txt.
		assertEquals(r, shown());
	}

	@Test
	void skipped() throws Exception {
		run("Gold,Steve,1,1.00\nVIP,,2,1.00\nVIP,Bad Name,3,1.00\nVIP,@a,4,1.00\nVIP,Alex,5,1.00\n", "enableBroadcast: false\n");
		// Gold has no command file, so it is reported again on a later fetch and never recorded.
		await("Item not found: Gold", 2);
		assertTrue(out.containsAll(List.of("Invalid player name: ", "Invalid player name: Bad Name", "Invalid player name: @a", "Autoranked Alex to VIP")));
		assertEquals(List.of("Console issued command: pex user Alex group set VIP"), shown());
		// the item's commands written later: rewarded after the restart
		write("Commands/Gold.txt", "give <%player%> gold_ingot 1\n");
		start();
		await("Console issued command: give Steve gold_ingot 1", 1);
		assertEquals("Alex,VIP,5\nSteve,Gold,1\n", read("donated.txt").split("\n", 2)[1]);
	}

	@Test
	void wrongModule() throws Exception {
		run("VIP,Steve,1,1.00\n", "moduleid: 8\n");
		// The shop answers 404 with no body for any module but 7.
		await("Failed to fetch donation list", 1);
		assertEquals(List.of(), shown());
	}
}
