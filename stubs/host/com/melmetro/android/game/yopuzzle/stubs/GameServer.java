/*
 * Plain stand-in for the game's server, which can't be had here: it records each score that
 * ApiClient.submitScore posts to /score, and answers a prize query (/prize?id=) for a submit id
 * from what it recorded, as {"err": 0, "msg": "..."}, or err -1 for an id it has no score of.
 */
package com.melmetro.android.game.yopuzzle.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer extends LoopbackServer {
	/** The fields of every score posted, in order. */
	public final List<Map<String, String>> scores = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public GameServer() throws IOException {
		server.createContext("/score", this::score);
		server.createContext("/prize", this::prize);
		server.start();
	}

	/** Points ApiClient at this server. */
	public void use() {
		System.setProperty("yopuzzle.server", address());
	}

	private void score(HttpExchange ex) throws IOException {
		Map<String, String> f = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"POST".equals(ex.getRequestMethod()) || f.get("pid") == null || !f.getOrDefault("score", "").matches("-?\\d+")) {
			reply(ex, 400, "bad score");
			return;
		}
		scores.add(f);
		reply(ex, 200, "ok");
	}

	/** The best score of the id, and its rank among all recorded scores. */
	private void prize(HttpExchange ex) throws IOException {
		String id = fields(ex.getRequestURI().getRawQuery()).get("id");
		int best = Integer.MIN_VALUE, rank = 1;
		synchronized (scores) {
			for (Map<String, String> s : scores) {
				if (s.get("pid").equals(id)) {
					best = Math.max(best, Integer.parseInt(s.get("score")));
				}
			}
			for (Map<String, String> s : scores) {
				rank += Integer.parseInt(s.get("score")) > best ? 1 : 0;
			}
		}
		try {
			JSONObject answer = best == Integer.MIN_VALUE
					? new JSONObject().put("err", -1).put("msg", "no score for " + id)
					: new JSONObject().put("err", 0).put("msg", "score " + best + ", rank " + rank + " of " + scores.size());
			reply(ex, 200, answer.toString());
		} catch (JSONException e) {
			reply(ex, 500, e.toString());
		}
	}
}
