package com.jaldevik.ecos.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Party grouping for queue joins. A party is a leader plus the players who accepted an invite.
 *
 * Everything here is pure data over UUIDs.
 */
public final class Parties {

    /** Result of an action, for callers that want to branch on it. */
    public enum Result {
        OK, SELF, ALREADY_IN_PARTY, TARGET_IN_PARTY, NOT_LEADER, FULL, NO_INVITE, NOT_IN_PARTY, NOT_MEMBER, ALREADY_INVITED, DISABLED
    }

    /**
     * Invariant: the leader is always in members, until the party is dissolved and members is
     * cleared.
     */
    public static final class Party {
        private UUID leader;
        // members keeps insertion order; members() lists the leader first
        private final LinkedHashSet<UUID> members = new LinkedHashSet<>();

        Party(final UUID leader) {
            this.leader = leader;
            this.members.add(leader);
        }

        public UUID leader() {
            return leader;
        }

        public List<UUID> members() {
            final List<UUID> out = new ArrayList<>();
            // The leader comes first even after a hand-over, when the leader is no longer first in
            // insertion order.
            out.add(leader);
            for (final UUID u : members)
                if (!u.equals(leader)) out.add(u);
            return out;
        }

        public int size() {
            return members.size();
        }

        public boolean contains(final UUID u) {
            return members.contains(u);
        }
    }

    // member -> party (every member of a held party points at the same instance)
    private final Map<UUID, Party> byMember = new HashMap<>();
    // invitee -> inviter -> expiry (epoch ms). A LinkedHashMap keeps the order the
    // invites arrived in, which is how "accept" picks the newest one when no inviter
    // is named.
    private final Map<UUID, LinkedHashMap<UUID, Long>> invites = new HashMap<>();

    public Party partyOf(final UUID u) {
        return u == null ? null : byMember.get(u);
    }

    /** A player with no party is still their own one member party, so queueing code needs no special case. */
    public List<UUID> membersOf(final UUID u) {
        final Party p = partyOf(u);
        // A player with no party gets a one element list holding only themselves.
        return p == null ? List.of(u) : p.members();
    }

    /** Real parties only, a party of one is the same as not queueing with a party. */
    public boolean inGroup(final UUID u) {
        final Party p = partyOf(u);
        return p != null && p.size() >= 2;
    }

    public boolean isLeader(final UUID u) {
        final Party p = partyOf(u);
        return p != null && p.leader().equals(u);
    }

    public Result invite(final UUID inviter, final UUID invitee, final long now, final long ttlMs, final int maxSize) {
        if (inviter.equals(invitee)) return Result.SELF;
        final Party ownParty = partyOf(inviter);
        // Members who are not the leader cannot invite.
        if (ownParty != null && !ownParty.leader().equals(inviter)) return Result.NOT_LEADER;
        if (inGroup(invitee)) return Result.TARGET_IN_PARTY;
        // the cap is never below two
        if (ownParty != null && ownParty.size() >= Math.max(2, maxSize)) return Result.FULL;
        final LinkedHashMap<UUID, Long> pending = invites.computeIfAbsent(invitee, k -> new LinkedHashMap<>());
        final Long existing = pending.get(inviter);
        // a live invite is not re-sent; an expired one may be re-issued
        if (existing != null && existing >= now) return Result.ALREADY_INVITED;
        if (ownParty == null) {
            // inviting forms the party on the spot, the leader does not click anything first
            final Party created = new Party(inviter);
            // This is a one member party. inGroup() stays false for it until someone accepts.
            byMember.put(inviter, created);
        }
        // Removing before put moves the inviter to the end. A plain put on an existing key keeps
        // its old position and would break the "newest last" order.
        pending.remove(inviter);
        // The lifetime is at least one second: now = 5000 with ttlMs = 200 expires at 6000.
        pending.put(inviter, now + Math.max(1000L, ttlMs));
        return Result.OK;
    }

    /** Pending, not yet expired invites for a player, newest last. Prunes as a side effect. */
    public List<UUID> invitesOf(final UUID invitee, final long now) {
        final LinkedHashMap<UUID, Long> pending = invites.get(invitee);
        if (pending == null) return List.of();
        pending.values()
            .removeIf(exp -> exp < now);
        return new ArrayList<>(pending.keySet());
    }

    /**
     * @param inviter who to accept, or null to take the newest open invite
     */
    public Result accept(final UUID player, final UUID inviter, final long now, final int maxSize) {
        // Holders of a solo party may still accept.
        if (inGroup(player)) return Result.ALREADY_IN_PARTY;
        final List<UUID> open = invitesOf(player, now);
        if (open.isEmpty()) return Result.NO_INVITE;
        final UUID from = inviter == null ? open.get(open.size() - 1) : inviter;
        if (!open.contains(from)) return Result.NO_INVITE;
        final Party p = partyOf(from);
        // A stale invite, from a player who no longer leads a party, is discarded so it is not
        // offered again.
        if (p == null || !p.leader().equals(from)) {
            invites.get(player)
                .remove(from);
            return Result.NO_INVITE;
        }
        // FULL keeps the invite, so the player can accept again once room frees up.
        if (p.size() >= Math.max(2, maxSize)) return Result.FULL;
        // leave any solo party the player was holding before joining
        if (partyOf(player) != null) leave(player);
        p.members.add(player);
        byMember.put(player, p);
        // All other pending invites to the player are discarded on joining.
        invites.remove(player);
        return Result.OK;
    }

    public Result deny(final UUID player, final UUID inviter, final long now) {
        final List<UUID> open = invitesOf(player, now);
        // With a null inviter every open invite is denied at once.
        if (open.isEmpty() || inviter != null && !open.contains(inviter)) return Result.NO_INVITE;
        if (inviter == null) invites.remove(player);
        else invites.get(player)
            .remove(inviter);
        cleanEmpty();
        return Result.OK;
    }

    /**
     * Removes a player from whatever group they are in. A party left with one member or none is dissolved. Returns the party it touched, or null.
     */
    public Party leave(final UUID player) {
        final Party p = partyOf(player);
        if (p == null) return null;
        p.members.remove(player);
        byMember.remove(player);
        if (p.leader().equals(player) && !p.members.isEmpty()) {
            // hand over to the longest serving remaining member
            p.leader = p.members.iterator()
                .next();
        }
        // Example: in a party of 2 the leader leaves, the remaining member becomes leader, and the
        // party is then dissolved, dropping that member's mapping and outgoing invites.
        if (p.members.size() <= 1) {
            for (final UUID u : p.members)
                byMember.remove(u);
            dropInvitesFrom(p.leader());
            // Cleared so a caller still holding this Party sees it empty.
            p.members.clear();
        }
        // Invites the leaving player sent are withdrawn even when the party survives.
        dropInvitesFrom(player);
        return p;
    }

    /** Only the leader may kick, and the group size changes like a voluntary leave. */
    public Result kick(final UUID leader, final UUID target) {
        final Party p = partyOf(leader);
        if (p == null) return Result.NOT_IN_PARTY;
        if (!p.leader().equals(leader)) return Result.NOT_LEADER;
        if (leader.equals(target)) return Result.SELF;
        if (!p.contains(target)) return Result.NOT_MEMBER;
        // A kick can dissolve the party when only the leader remains.
        leave(target);
        return Result.OK;
    }

    /** Dissolves the party the leader heads. Returns the members who were removed. */
    public List<UUID> disband(final UUID leader) {
        final Party p = partyOf(leader);
        if (p == null || !p.leader().equals(leader)) return List.of();
        // members() builds a new list, so clearing members below does not empty the returned list.
        final List<UUID> removed = p.members();
        for (final UUID u : removed)
            byMember.remove(u);
        p.members.clear();
        dropInvitesFrom(leader);
        return removed;
    }

    /**
     * Drops a player entirely: their party, their own invites out, and every pending invite aimed at them. Returns the party they left, or null.
     */
    public Party quit(final UUID player) {
        // Invites aimed at the player are removed here. leave() only drops invites the player
        // sent.
        invites.remove(player);
        return leave(player);
    }

    /** The distinct parties currently held. */
    public Set<Party> all() {
        // Party does not override equals, so the set removes duplicates by instance. Each party
        // appears once.
        return Collections.unmodifiableSet(new LinkedHashSet<>(byMember.values()));
    }

    private void dropInvitesFrom(final UUID inviter) {
        for (final LinkedHashMap<UUID, Long> m : invites.values())
            m.remove(inviter);
        cleanEmpty();
    }

    private void cleanEmpty() {
        invites.values()
            .removeIf(Map::isEmpty);
    }

}
