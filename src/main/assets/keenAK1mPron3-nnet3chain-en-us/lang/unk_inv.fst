placeholder of the recognizer bundle file lang/unk_inv.fst: the stand-in recognizer (stubs/host/.../ShadowKASRRecognizer) reads none of it
