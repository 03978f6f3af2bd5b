package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The packets of a transport: those still to be sent, those sent but not confirmed by the peer,
 * and the requests waiting for their answers. It lives as long as the transport, so that after a
 * reconnect what the peer has not received is sent again.
 */
class Queues
{
	Queues (final Logger logger)
	{
		this.logger = logger;
		
		if (this.logger.transport)
		{
			this.logger.memorize (this);
		}
	}
	
	private final Logger logger;
	
	/**
	 * unsent is in send order; unconfirmed is oldest first, as sent; waiting holds requests until
	 * their answer is taken.
	 */
	private final LinkedList unsent = new LinkedList ();
	private final LinkedList unconfirmed = new LinkedList ();
	private final LinkedList waiting = new LinkedList ();
	
	/** Packets the peer has confirmed in all. */
	private int confirmed;
	/** Packets received from the peer in all. */
	private int received;
	/** Set when received has grown since the last confirmation sent. */
	private boolean confirmDue;
	
	synchronized void append (final Packet packet)
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "append " + packet);
		}
		
		this.unsent.addLast (packet);
		if (packet instanceof ResourcePacket || packet instanceof RequestPacket)
		{
			// A request stays in waiting after it is sent and confirmed, until getWaitingPacket
			// takes it.
			this.waiting.addLast (packet);
		}
		// Wakes a sender blocked in next().
		notifyAll ();
	}
	
	/**
	 * A packet has been received from the peer; a confirmation is due.
	 */
	synchronized void confirm ()
	{
		this.received++;
		this.confirmDue = true;
		notifyAll ();
	}
	
	/**
	 * The peer has received this many packets in all; those need not be sent again.
	 */
	synchronized void confirm (final int peerReceived)
	{
		if (this.logger.transport && this.logger.confirm)
		{
			this.logger.transport (this, "confirm " + peerReceived);
		}
		
		// Comparing the difference keeps this working after the counts wrap: confirmed
		// Integer.MAX_VALUE and peerReceived Integer.MIN_VALUE give -1, so one more packet is
		// dropped. An empty list ends the loop whatever count the peer sends.
		while (this.confirmed - peerReceived < 0 && !this.unconfirmed.isEmpty ())
		{
			this.unconfirmed.removeFirst ();
			this.confirmed++;
		}
	}
	
	/**
	 * @return the request of that class and number, no longer waiting, or null if none waits
	 */
	synchronized Packet getWaitingPacket (final Class clazz, final int count)
	{
		for (final Iterator i = this.waiting.iterator (); i.hasNext ();)
		{
			final Packet packet = (Packet) i.next ();
			if (packet.isLike (clazz, count))
			{
				// Removed on a match, so a second answer with the same number finds nothing.
				i.remove ();
				return packet;
			}
		}
		return null;
	}
	
	synchronized int getReceived ()
	{
		return this.received;
	}
	
	/**
	 * After a reconnect: drops what the peer has received, and sends the rest again.
	 */
	synchronized void reconnect (final int peerReceived)
	{
		// Confirming first keeps packets the peer already has from being sent again.
		confirm (peerReceived);
		
		if (this.logger.transport)
		{
			this.logger.transport (this, "resend " + this.unconfirmed.size () + " packets");
		}
		
		// Resent packets go before the unsent ones, keeping the original order: unconfirmed [A, B]
		// and unsent [C] give [A, B, C].
		this.unsent.addAll (0, this.unconfirmed);
		this.unconfirmed.clear ();
		notifyAll ();
	}
	
	/**
	 * Waits for the next packet to send: a due confirmation first, else the oldest unsent packet,
	 * which then counts as unconfirmed.
	 */
	synchronized Packet next () throws InterruptedException
	{
		// A due confirmation goes before any packet. Several receipts between sends give one
		// confirmation with the latest total.
		while (!this.confirmDue && this.unsent.isEmpty ())
		{
			wait ();
		}
		if (this.confirmDue)
		{
			this.confirmDue = false;
			// Confirmations are made fresh and never kept as unconfirmed, so they are not resent
			// after a reconnect.
			return new ConfirmPacket (this.received);
		}
		final Packet packet = (Packet) this.unsent.removeFirst ();
		// A packet counts as unconfirmed as soon as it is handed out, before it is written, so a
		// packet whose write fails is sent again after a reconnect.
		this.unconfirmed.addLast (packet);
		return packet;
	}
	
	private static class ConfirmPacket extends Packet
	{
		ConfirmPacket (final int received)
		{
			this.received = received;
		}
		
		private final int received;
		
		void send (final Tube tube) throws IOException
		{
			tube.writeConfirm (this.received);
		}
	}
}
