package com.Pridalin.EnjiinShopBridge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the plug-in in the stand-in server, loaded by its plugin.yml from target/classes.
class ESBTest {
	@TempDir
	File dir;
	Server s;
	List<String> out = new CopyOnWriteArrayList<>();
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
	void on() {
		root.addHandler(h);
	}

	@AfterEach
	void off() {
		s.stop();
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

	@Test
	void firstStart() throws Exception {
		assertFalse(start().isEnabled());
		assertTrue(file("config.txt").isFile() && file("donated.txt").isFile() && file("Commands").isDirectory());
		assertEquals("You must fill out the website setting!", out.get(out.size() - 1));
		write("config.txt", read("config.txt").replace("website: ", "website: localhost"));
		assertFalse(start().isEnabled());
		assertEquals("You must fill out the module id setting!", out.get(out.size() - 1));
	}
}
