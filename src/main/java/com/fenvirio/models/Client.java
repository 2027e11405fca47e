/*
 * Immutable client record whose equality and hash use only the id, so two instances with the same
 * id but different names or currencies count as the same client.
 */
package com.fenvirio.models;

public class Client {
	private final Integer id;
	private final String name;
	private final String currency;
	private final String currencySymbol;
	
	public Client(Integer id, String name, String currency, String currencySymbol) {
		this.id = id;
		this.name = name;
		this.currency = currency;
		this.currencySymbol = currencySymbol;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	
	public Integer getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		
		if(o == null || Client.class != o.getClass()) {
			return false;
		}
		
		Client other = (Client)o;
		// A null id never equals anything but the same instance, not even another client whose id
		// is also null.
		return id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
