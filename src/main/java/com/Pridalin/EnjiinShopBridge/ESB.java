/*
 * Polls a shop website's purchase API on an asynchronous repeating task and turns each new
 * purchase into console commands run on the main thread. Each response line is split on commas,
 * and item name, custom field and purchase date are pulled out as triples. New purchases are
 * queued in donators and remembered in lastdonate so they are not queued twice. executeCommand
 * then resolves aliases, dispatches each item's command templates, announces or logs the purchase
 * and records it through fm.
 */
package com.Pridalin.EnjiinShopBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class ESB extends JavaPlugin {
	Logger log;
	/**
	 * Interval in seconds; it is multiplied by 20 into ticks when scheduling, so 300 gives 6000
	 * ticks.
	 */
	long delay = 300;
	String message = "<%player%> donated for <&item&>!";
	/**
	 * Maps an item name or alias target to the command templates run for it.
	 */
	ConcurrentHashMap<String, CopyOnWriteArrayList<String>> commands = new ConcurrentHashMap<>();
	/**
	 * Entries have the form item//target; any entry that does not split into exactly two parts is
	 * ignored.
	 */
	List<String> aliases = new ArrayList<>();
	boolean em = true;
	boolean debug = false;
	String website = "";
	int mid = 0;
	/**
	 * Pending purchases as player,item,date, filled by the fetch task and drained by
	 * executeCommand.
	 */
	volatile CopyOnWriteArrayList<String> donators = new CopyOnWriteArrayList<>();
	volatile CopyOnWriteArrayList<String> lastdonate = new CopyOnWriteArrayList<>();
	FileManager fm = new FileManager(this);
	int id;
	@Override
	public void onDisable() {
		// A value of -1 means scheduling failed, so there is no task to cancel.
		if (id != -1) {
			getServer().getScheduler().cancelTask(id);
		}
		donators.clear();
		lastdonate.clear();
		commands.clear();
	}

	@Override
	public void onEnable() {
		log = getLogger();
		fm.createFiles();
		fm.loadFiles();
		if (website.isEmpty()) {
			log.severe("You must fill out the website setting!");
			this.setEnabled(false);
			return;
		}
		if (mid == 0) {
			log.severe("You must fill out the module id setting!");
			this.setEnabled(false);
			return;
		}
		// First run comes after 40 ticks, then it repeats every delay * 20 ticks.
		id = getServer().getScheduler().scheduleAsyncRepeatingTask(this, new CheckDonate(), 40, delay * 20);
		if (id == -1) {
			log.severe("Failed to schedule donation checker!!!");
			this.setEnabled(false);
		}
	}
	
	private class CheckDonate implements Runnable {
		
		@Override
		public synchronized void run() {
			log.info("Fetching donation list from website");
		try {
			URL url = new URL("http://" + website + "/api/m-shopping-purchases/m/" + mid);
			URLConnection con = url.openConnection();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			// Pending entries from earlier runs are dropped here; unknown items were taken out of
			// lastdonate, so they are queued again if the site still lists them.
			donators.clear();
			String l;
			while ((l = br.readLine()) != null) {
				List<String> keep = new ArrayList<>();
				List<String> lineup = new ArrayList<>();
				String[] tokes = l.split("[,]");
				String name = null;
				String ds = null;
				String custom = null;
				for (String s : tokes) {
					if (s.startsWith("\"item_name\"")) {
						name = s;
					} else if (s.startsWith("\"custom_field\"")) {
						custom = s;
					} else if (s.startsWith("\"purchase_date\"")) {
						ds = s;
					}
					// A triple is complete once all three fields have been seen, in any order; the
					// fields are then reset for the next purchase.
					if (name != null && ds != null && custom != null) {
						keep.add(name + "," + custom + "," + ds);
						name = null;
						ds = null;
						custom = null;
					}
				}
				
				for (String s : keep) {
					// For example the token "item_name":"VIP" becomes VIP.
					s = s.replaceAll("[\"}{]", "");
					s = s.replaceAll("custom_field:", "");
					s = s.replaceAll("item_name:", "");
					s = s.replaceAll("purchase_date:", "");
					if (debug) {System.out.println(s);}
					lineup.add(s);
				}
				for (String s : lineup) {
					tokes = s.split("[,]");
					// A value that contains a comma gives more than three tokens, so that entry is
					// skipped.
					if (tokes.length != 3) {
						continue;
					}
					// Stored as player,item,date
					s = tokes[1] + ","+tokes[0]+","+tokes[2];
					if (!lastdonate.contains(s)) {
						donators.add(s);
						lastdonate.add(s);
					}
				}
				
			}
			}
			// Commands go through the main thread because dispatchCommand and broadcastMessage are
			// called from there.
			getServer().getScheduler().scheduleSyncDelayedTask(ESB.this, ESB.this::executeCommand);
		} catch (IOException ioe) {
			log.severe("Failed to fetch donation list: " + ioe.getMessage());
		}
		}
		
		
		
	}
	public synchronized void executeCommand() {
		log.info("Executing donation command");
			ArrayList<String> nf = new ArrayList<>();
			for (String s : donators) {
				String[] tokes = s.split("[,]");
				if (!isPlayerName(tokes[0])) {
					log.warning("Invalid player name: " + tokes[0]);
					continue;
				}
				
				String a = null;
				String c = tokes[1];
				for (String x : aliases) {
					String[] toke = x.split("//");
					if (toke.length != 2) {
						continue;
					}
					// The comparison ignores case, and the last matching alias wins.
					if (tokes[1].toUpperCase().equalsIgnoreCase(toke[0].toUpperCase())) {
						a = toke[1];
					}
				}
				if (a != null) {
					c = a;
				}
				if (!commands.containsKey(c)) {
					log.warning("Item not found: " + c);
					nf.add(s);
				} else {
					for (String cmd : commands.get(c)) {
						String cx = cmd.replaceAll("<%player%>", Matcher.quoteReplacement(tokes[0]));
						if (a != null) {
							cx = cx.replaceAll("<&item&>", Matcher.quoteReplacement(a));
						} else {
							cx = cx.replaceAll("<&item&>", Matcher.quoteReplacement(tokes[1]));
						}
						getServer().dispatchCommand(getServer().getConsoleSender(), cx);
					}
					// The announcement uses the purchased item name, not the alias target.
					String t = message.replaceAll("<%player%>", Matcher.quoteReplacement(tokes[0]));
					t = t.replaceAll("<&item&>", Matcher.quoteReplacement(tokes[1]));
					if (!em) {
						log.info("Autoranked " + tokes[0] + " to " + tokes[1]);
					} else {
						getServer().broadcastMessage(ChatColor.GREEN + t);
					}
					fm.addList(s);
				}
				
			}
			donators.clear();
			// Unknown items are kept for the next run and may be fetched again
			for (String s : nf) {
				donators.add(s);
				// Removing the entry from lastdonate lets a later fetch queue it again.
				lastdonate.remove(s);
			}
		
	}

	private static boolean isPlayerName(String name) {
		// Accepts 1 to 16 letters, digits or underscores.
		return name != null && name.matches("\\w{1,16}");
	}
	


}
