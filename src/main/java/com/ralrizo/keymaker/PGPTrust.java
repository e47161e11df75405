/*
 * Flag values that KeyMakerUtil.getPGPTrust tests against the first byte of a key's trust data.
 */
package com.ralrizo.keymaker;

/**
 * PGP (GPG) Trust constants used by KeyMaker
 *
 */
public interface PGPTrust
{
  int PGP_TRUST_NONE = 0x0, PGP_TRUST_MARGINAL = 0x5, PGP_TRUST_COMPLETE = 0x6, PGP_TRUST_IMPLICIT = 0x87,
      PGP_TRUST_MASK = 0x87, PGP_TRUST_DISABLE = 0x20, PGP_TRUST_BUCKSTOP = 0x80;
}
