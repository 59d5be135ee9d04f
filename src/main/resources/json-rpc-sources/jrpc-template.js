// JSON-RPC client. The generated JSONRPC.<Class> objects below call JSONRPC.__invoke.
var JSONRPC = {};
var TYPES = {};

JSONRPC.__lastId = 0;

JSONRPC.__invoke = async function(method, params){
	const response = await fetch("/jsonrpc/rpc", {
		method: "POST",
		headers: {"Content-Type": "application/json"},
		body: JSON.stringify({"jsonrpc": "2.0", "id": ++JSONRPC.__lastId, "method": method, "params": params})
	});
	const data = await response.json();
	if (data.error){
		throw new Error(data.error.message || ("JSON-RPC error " + data.error.code));
	}
	return data.result;
};
