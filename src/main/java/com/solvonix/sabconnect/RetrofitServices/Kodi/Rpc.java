/*
 * JSON-RPC 2.0 request body; its field names become the keys in the request.
 */
package com.solvonix.sabconnect.RetrofitServices.Kodi;

public class Rpc {
	String jsonrpc;
	int id;
	String method;
	Params params;

	public Rpc(){}

	/**
	 * Builds a Player.Open call with id 1 that carries the given file path.
	 */
	public Rpc(String file)
	{
		jsonrpc="2.0";
		id=1;
		method="Player.Open";
		Params p = new Params();
		p.setItem(new Item());
		p.getItem().file = file;
		params=p;
	}
}
