package c.b.a.a;

import android.content.Context;

public class w extends a_2 {

    public w() {
        super(false, 80, 443);
    }

    // runs the request directly on the calling thread
    @Override
    protected r b(d.a.a.a.r0.h.k client, d.a.a.a.w0.e_2 httpContext, d.a.a.a.k0.u.k uriRequest, String contentType, t responseHandler, Context context) {
        if (contentType != null) {
            uriRequest.a("Content-Type", contentType);
        }
        responseHandler.a(true);
        // The request has finished by the time this returns, so the returned r wraps no request.
        a(client, httpContext, uriRequest, contentType, responseHandler, context).run();
        return new r(null);
    }

}
