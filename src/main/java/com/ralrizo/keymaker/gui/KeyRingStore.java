/*
 * Builds one KeyRing per master key ID from a public and a secret key ring store. A secret ring is
 * paired with the public ring that has the same ID, so the pair shows as one entry. list keeps key
 * IDs in load order for index access, and map gives lookup by ID. load clears both first, so each
 * call replaces the previous contents.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.PGPPublicKeyRingStore;
import com.ralrizo.keymaker.PGPSecretKeyRingStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class KeyRingStore {
	/**
	 * Key IDs in insertion order: public rings first, then any secret rings that had no public
	 * match.
	 */
	protected ArrayList<Long> list;
	protected HashMap<Long,KeyRing> map;

	//
	// KeyRingStore
	//
	public KeyRingStore() {
		map = new HashMap<Long,KeyRing>();
		list = new ArrayList<Long>();
	}

	//
	// load
	//
	public void load(
			PGPPublicKeyRingStore pubStore, 
			PGPSecretKeyRingStore secStore ) {

		// Clear the maps
		map.clear();
		list.clear();

		// Read public keys
		if( pubStore != null ) {
			Iterator iter = pubStore.getKeyRings();
			while( iter != null && iter.hasNext() ) {
				PGPPublicKeyRing ring = (PGPPublicKeyRing)iter.next();
				KeyRing keyRing = new KeyRing( ring );

				Long keyID = Long.valueOf( ring.getPublicKey().getKeyID() );
				// If two public rings share a key ID, the ID is added to list twice and map keeps
				// the later ring.
				list.add( keyID );
				map.put( keyID, keyRing );
			}
		}
	
		// Read secret keys and match them up with the public ones
		if( secStore != null ) {
			Iterator iter = secStore.getKeyRings();
			while( iter != null && iter.hasNext() ) {
				PGPSecretKeyRing ring = (PGPSecretKeyRing)iter.next();
				Long keyID = Long.valueOf( ring.getPublicKey().getKeyID() );
				KeyRing keyRing = map.get( keyID );
				if( keyRing == null ) {
					list.add( keyID );
					keyRing = new KeyRing( ring );
					map.put( keyID, keyRing );
				}
				else {
					// A match only attaches the secret ring, so the entry keeps its list position
					// and from then on reports itself as a key pair.
					keyRing.secretKeyRing = ring;
				}
			}
		}
	}

	//
	// iterator
	//
	public Iterator<KeyRing> iterator() {
		// Follows HashMap order, not list order, so the sequence may differ from what getByIndex
		// returns.
		return map.values().iterator();
	}

	//
	// size
	//
	public int size() {
		return list.size();
	}

	//
	// getByKeyID
	//
	public KeyRing getByKeyID( long keyID ) {
		Long id = Long.valueOf( keyID );
		return map.get( id );
	}

	//
	// getByIndex
	//
	public KeyRing getByIndex( int idx ) {
		KeyRing result = null;
		// An index outside 0 to size()-1 makes list.get throw IndexOutOfBoundsException.
		Long id = list.get( idx );
		if( id != null ) {
			result = map.get( id );
		}
		return result;
	}

	//
	// indexOf
	//
	public int indexOf( KeyRing elem ) {
		Long id = Long.valueOf( elem.getKeyID() );
		return list.indexOf( id );
	}

}
