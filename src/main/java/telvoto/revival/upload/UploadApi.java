package telvoto.revival.upload;

import d.a.q;

import g.b0;
import g.d0;
import g.w;

import j.z.j_2;
import j.z.m;
import j.z.o;

public interface UploadApi {
    @j_2
    @m("upload.php")
    q<d0> uploadFile(
            @o("userid") b0 description,
            @o w.b_2 file);
}
