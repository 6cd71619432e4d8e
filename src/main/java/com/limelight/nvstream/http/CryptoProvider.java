package com.limelight.nvstream.http;

// SKELETON (compile only): the client's identity (key pair and certificate), issue 6 fills it.
public class CryptoProvider {
}
