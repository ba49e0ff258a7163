/*
 * Exercises the plug-in's public API the way a separate plug-in would, through the service
 * registry and Bukkit events, with the tutorial arena from TutorialWin as the stage. The API types
 * live in the plug-in jar's class loader, so the helpers load them by name through that loader and
 * call their methods by reflection. The listen helper registers an empty Listener with an executor
 * that forwards each fired event to a handler. roundTwo drives a game into its second round so
 * that an echo exists to inspect.
 */
package com.jaldevik.ecos.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;
import com.jaldevik.ecos.stats.TutorialWin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/**
 * The API as another plug-in uses it: the EcosApi service and the Ecos events. The plug-in's classes
 * come from its jar's own loader, so they are reached through it.
 */
class EcosApiTest {

    /**
     * Looked up by the name EchoLoop on every call; Bukkit returns null when no plug-in of that
     * name is loaded.
     */
    private static Plugin plugin() {
        return Bukkit.getPluginManager().getPlugin("EchoLoop");
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        // The plug-in's own loader gives the Class objects its instances really have. A class of
        // the same name from another loader would be a distinct type, so service lookups and casts
        // against it would fail.
        return plugin().getClass().getClassLoader().loadClass("com.jaldevik.ecos.api." + name);
    }

    /** Calls a method of one of the plug-in's API types on {@code target}. */
    private static Object call(Object target, String type, String method, Object... args) throws Exception {
        // Methods match by name and argument count only, and the first match wins. getMethods also
        // includes inherited public methods.
        for (Method m : type(type).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(type + "." + method);
    }

    /** A handler of one of the plug-in's events. */
    private interface Handler {
        /**
         * Declared to throw Exception so handlers can use call without wrapping it.
         */
        void on(Event event) throws Exception;
    }

    /** Registers a handler for one of the plug-in's events, as a listening plug-in does. */
    private static void listen(String event, Handler handler) throws Exception {
        // asSubclass throws ClassCastException if the loaded type is not an Event. The empty
        // Listener only serves as the registration owner, and the executor lambda does the work.
        Bukkit.getPluginManager().registerEvent(type("event." + event).asSubclass(Event.class), new Listener() { },
                EventPriority.NORMAL, (listener, fired) -> {
                    try {
                        handler.on(fired);
                    } catch (Exception e) {
                        // An event executor may only throw EventException, so any failure from the
                        // handler is wrapped in one.
                        throw new EventException(e);
                    }
                }, plugin());
    }

    /** Alex ends round 1 of the tutorial early; round 2 replays it as an echo. */
    private static void roundTwo(Host host) {
        // Waits for the round-one loot line, moves Alex, pauses five, then skips; the wait of 40
        // after Round 2 gives the echo of round one time to appear.
        host.until("Loot 0/1", 200);
        host.run("move Alex 3.5 69 13.5", "wait 5", "ecos skip tutorial");
        host.until("Round 2", 200);
        host.run("wait 40");
    }

    @Test
    void theServiceListsArenasJoinsAndTellsGamesAndEchoes() throws Exception {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex");
            // load returns the provider registered for the EcosApi type taken from the plug-in's
            // loader.
            Object api = Bukkit.getServicesManager().load(type("EcosApi"));
            Player alex = Bukkit.getPlayerExact("Alex");
            assertEquals("1.0.0", call(api, "EcosApi", "version"));
            List<Object> ids = new ArrayList<>();
            for (Object arena : (Collection<?>) call(api, "EcosApi", "arenas")) ids.add(call(arena, "ArenaView", "id"));
            assertEquals(List.of("tutorial"), ids);
            // Before any join, gameOf gives an empty Optional rather than null.
            assertEquals(Optional.empty(), call(api, "EcosApi", "gameOf", alex));

            // An unknown arena id is refused with false, not with an exception.
            assertEquals(false, call(api, "EcosApi", "join", alex, "nowhere"));
            assertEquals(true, call(api, "EcosApi", "join", alex, "tutorial"));
            // The same GameView is read again after round two and reports round 2, so it follows
            // the live game.
            Object game = ((Optional<?>) call(api, "EcosApi", "gameOf", alex)).orElseThrow();
            assertEquals("tutorial heist", call(game, "GameView", "arenaId") + " " + call(game, "GameView", "modeId"));

            roundTwo(host);
            assertEquals(2, call(game, "GameView", "round"));
            Collection<?> echoes = (Collection<?>) call(game, "GameView", "echoViews");
            assertEquals(1, echoes.size());
            Object echo = echoes.iterator().next();
            assertEquals("Alex", call(echo, "EchoView", "ownerName"));
            // The echo's entity counts as an echo, and the real player does not.
            assertEquals(true, call(api, "EcosApi", "isEcho", call(echo, "EchoView", "entity")));
            assertEquals(false, call(api, "EcosApi", "isEcho", alex));
        }
    }

    @Test
    void eventsFireInTheGamesOrderAndAJoinCanBeCancelled() throws Exception {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex", "join Bob");
            Player bob = Bukkit.getPlayerExact("Bob");
            listen("EcosPlayerJoinGameEvent",
                    e -> ((Cancellable) e).setCancelled(call(e, "event.EcosPlayerJoinGameEvent", "getPlayer") == bob));
            assertFalse(host.run("cmd Bob ecos join tutorial").contains("You joined"));
            // The placeholder reads no, so the cancelled join left Bob outside any game.
            assertEquals("no", host.run("papi Bob %ecos_in_game%"));

            List<String> fired = new ArrayList<>();
            // Registered after Bob's refused join so that attempt is not recorded; for GameState
            // the target state is appended, as in GameState>STARTING.
            for (String event : List.of("PlayerJoinGame", "GameState", "RoundStart", "RoundEnd", "EchoSpawn",
                    "GameEnd", "Record", "PlayerLeaveGame")) {
                listen("Ecos" + event + "Event", e -> fired.add(event.equals("GameState")
                        ? event + ">" + call(e, "event.EcosGameStateEvent", "getTo") : event));
            }
            host.run("cmd Alex ecos join tutorial");
            roundTwo(host);
            TutorialWin.steal(host, "Alex");
            host.until("New server record!", 40);
            host.run("wait 40");
            // The record comes from the database thread: after the end, at no fixed tick.
            assertTrue(fired.indexOf("Record") > fired.indexOf("GameEnd"));
            // Record is dropped once its place is checked, so the rest has a fixed order to
            // compare in full.
            fired.remove("Record");
            // Each round goes through intro, live and end; the string is used twice because round
            // two repeats it after the echo spawns.
            String live = "GameState>ROUND_INTRO, GameState>ROUND_LIVE, RoundStart, GameState>ROUND_END, RoundEnd, ";
            assertEquals("[PlayerJoinGame, GameState>STARTING, " + live + "EchoSpawn, " + live
                    + "GameState>RESULTS, GameEnd, PlayerLeaveGame, GameState>RESETTING]", fired.toString());
        }
    }
}
