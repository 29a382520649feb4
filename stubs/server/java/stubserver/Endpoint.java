// Part of the stand-in for the shop's server: one /api/<function> handler.
package stubserver;

/** Runs with the state locked; throw ApiError for an error reply. */
public interface Endpoint {
    Reply handle(Req r, State s) throws Exception;
}
