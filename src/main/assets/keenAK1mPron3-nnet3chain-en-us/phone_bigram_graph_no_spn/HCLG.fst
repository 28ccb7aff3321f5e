placeholder of the recognizer bundle file phone_bigram_graph_no_spn/HCLG.fst: the stand-in recognizer (stubs/host/.../ShadowKASRRecognizer) reads none of it
