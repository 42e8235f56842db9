/*
 * Command-line tool that makes a 2048-bit RSA key pair and encrypts or decrypts whole files with
 * it. Keys are stored as Java-serialized key objects in two fixed files in the working directory.
 * ENC and DEC read a key file named by -k, process the file named by -t and write the result to
 * -f. Both encrypt and decrypt read the whole input into memory and hand it to doFinalInBlocks,
 * which splits it into RSA-sized chunks because one RSA operation takes only a bounded input.
 * encrypt and decrypt print their errors and return null instead of throwing.
 */
package com.ixnono.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class EncryptionUtil {

	private static final String USAGE = "java -jar encryptionutil.jar";

	public static final String ALGORITHM = "RSA";
	/**
	 * PKCS#1 v1.5 padding adds at least 11 bytes to every RSA block, which is why encrypt shrinks
	 * its block size by 11; ECB here means each block is its own RSA operation.
	 */
	public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    public static final String PRIVATE_KEY_FILE = "irpk";
    public static final String PUBLIC_KEY_FILE = "bupk";
	
	/**
	 * Creates a new pair on each call and overwrites both key files, since FileOutputStream
	 * truncates an existing file even when createNewFile returns false. The public key is written
	 * before the private one, and any failure is only printed, so a caller cannot tell whether
	 * both files are complete.
	 */
	public static void generateKey() {
        try {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
            keyGen.initialize(2048);
            final KeyPair key = keyGen.generateKeyPair();
            
            File privateKeyFile = new File(PRIVATE_KEY_FILE);
            File publicKeyFile = new File(PUBLIC_KEY_FILE);

            // Create files to store public and private key
            if (privateKeyFile.getParentFile() != null) {
                // Only reached when the file name has a directory part; the current bare names
                // give a null parent.
                privateKeyFile.getParentFile().mkdirs();
            }
            privateKeyFile.createNewFile();

            if (publicKeyFile.getParentFile() != null) {
                publicKeyFile.getParentFile().mkdirs();
            }
            publicKeyFile.createNewFile();
            
            // Saving the Public key in a file
            ObjectOutputStream publicKeyOS = new ObjectOutputStream(
                    new FileOutputStream(publicKeyFile));
            publicKeyOS.writeObject(key.getPublic());
            publicKeyOS.close();

            // Saving the Private key in a file
            ObjectOutputStream privateKeyOS = new ObjectOutputStream(
                    new FileOutputStream(privateKeyFile));
            privateKeyOS.writeObject(key.getPrivate());
            privateKeyOS.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when both files exist; if just one is present, GEN regenerates and overwrites
     * both.
     */
    public static boolean areKeysPresent() {

        File privateKey = new File(PRIVATE_KEY_FILE);
        File publicKey = new File(PUBLIC_KEY_FILE);

        if (privateKey.exists() && publicKey.exists()) {
            return true;
        }
        return false;
    }
    
	/**
	 * Returns null when the file is missing, the key is not an RSAKey (the cast fails) or the
	 * cipher fails. Block size example: a 2048-bit modulus gives (2048 + 7) / 8 = 256 bytes, less
	 * 11 is 245, so a 500-byte file is cut into 245, 245 and 10 bytes and yields three 256-byte
	 * blocks, 768 bytes in all.
	 */
	public static byte[] encrypt(File inputFile, PublicKey key) {
		
		byte[] cipherText = null;

        try {
        	final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        	cipher.init(Cipher.ENCRYPT_MODE, key);

            // Reading input file
            FileInputStream inputStream = new FileInputStream(inputFile);
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            // Encrypt the input file, in blocks of the key's length less the 11 bytes of PKCS#1 padding
            cipherText = doFinalInBlocks(cipher, inputBytes, (((RSAKey) key).getModulus().bitLength() + 7) / 8 - 11);
        } catch (FileNotFoundException fne) {
        	System.out.println("File to encrypt not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return cipherText;
	}
	
	/**
	 * Mirrors encrypt but uses blocks of the full modulus size, 256 bytes for a 2048-bit key, so
	 * the 768-byte example above is decrypted as three blocks and comes back as 500 bytes.
	 */
	public static byte[] decrypt(File inputFile, PrivateKey key) {

        byte[] decryptedText = null;

        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);

            // Reading input file
            FileInputStream inputStream = new FileInputStream(inputFile);
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            // Decrypt the input file, in blocks of the key's length
            decryptedText = doFinalInBlocks(cipher, inputBytes, (((RSAKey) key).getModulus().bitLength() + 7) / 8);

        } catch (FileNotFoundException fne) {
        	System.out.println("File to decrypt not found");        	
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return decryptedText;
    }

	/**
	 * Calls doFinal once per block; doFinal returns the cipher to its initialised state, so the
	 * same instance serves every block. The do-while runs at least once, so an empty input still
	 * makes one doFinal on zero bytes, and Math.min trims the last block to what remains.
	 */
	private static byte[] doFinalInBlocks(Cipher cipher, byte[] input, int blockSize) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int offset = 0;
		do {
			output.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
			offset += blockSize;
		} while (offset < input.length);
		return output.toByteArray();
	}
	
	/**
	 * Dispatches on -o, case-insensitively. ENC and DEC need -k, -t and -f, otherwise help is
	 * printed; GEN makes keys only when areKeysPresent is false. A missing -o makes parse throw
	 * MissingOptionException, which also prints help.
	 */
	public static void main(String[] args) {
	
		Options opt = new Options();
		
        Option operationOption = new Option( "o", "operation", true, "Operations: GEN - ENC - DEC" );               
        Option keyOption = new Option("k", "key", true, "Public or Private Key File");
        Option textOption = new Option("t", "text", true, "File to be encrypted or decrypted");
        Option fileOption = new Option("f", "file", true, "Output file whit encrypted/decrypted text");
        
        // Only -o is enforced by the parser; the other options are checked by hand for each
        // operation.
        operationOption.setRequired(true);
        
        opt.addOption(operationOption);
        opt.addOption(keyOption);
        opt.addOption(textOption);
        opt.addOption(fileOption);
        
        CommandLineParser parser = new BasicParser();
        HelpFormatter formatter = new HelpFormatter();
        
        String header = "Generate Public/Private Key - Encrypt - Decrypt.";
        String footer = "\n Please report any issue at support@issues.example";
        
        CommandLine cli = null;
        String originalText = "<PLACEHOLDER_SECRET>";
        ObjectInputStream inputStream = null;
   
        try {
        	
        	cli = parser.parse(opt, args);
        	
			if(cli.hasOption("o")) {
				
				if (cli.getOptionValue("o").toUpperCase().equals("ENC") || 
						cli.getOptionValue("o").toUpperCase().equals("DEC")) {
					
					// All three options must be present; a partial set prints help and does
					// nothing else.
					if (cli.hasOption("k") && cli.hasOption("t") && cli.hasOption("f")) {
						
						String oper = cli.getOptionValue("o").toUpperCase();
						
						Operations ope = Operations.valueOf(oper);
						
						switch(ope) {
						case GEN:
							System.out.println("Generating keys");
							break;
						case ENC:
							System.out.println("Encrypting..");
							
							// Reading the public key file
							String pk = cli.getOptionValue("k");
							try {
								
								inputStream = new ObjectInputStream(new FileInputStream(pk));
								
							} catch (FileNotFoundException fnf) {
								System.out.println ("Public Key file not found.");
								// Leaves the switch, so nothing is read or written when the key
								// file is missing.
								break;
							}
							
							// The file must hold a serialized PublicKey, as generateKey writes;
							// any other object fails the cast and falls to the outer catch, which
							// prints the stack trace.
							PublicKey publicKey = (PublicKey) inputStream.readObject();
							inputStream.close();
							
							// File to encrypt
							String pathToFileEncrypt = cli.getOptionValue("t");
														
							try {
								FileOutputStream outputStream;
								File fileToEncrypt = new File(pathToFileEncrypt); 
								
								byte[] encrypted = encrypt(fileToEncrypt,publicKey);
								// The output file is only opened on success, so a failed
								// encryption leaves any existing -f file untouched.
								if (encrypted != null) {
									outputStream = new FileOutputStream(cli.getOptionValue("f"));
									outputStream.write(encrypted);
									outputStream.close();
								}
								
								
							} catch (IOException ioe) {
								System.out.println ("Error writing the encrypted file.");
							}
							
							break;
						case DEC:
							System.out.println("Decrypting..");
							
							// Reading private key file
							String pkDec = cli.getOptionValue("k");
							try {
							
							inputStream = new ObjectInputStream(new FileInputStream(pkDec));
						
							} catch (FileNotFoundException fnf) {
								System.out.println ("Private Key file not found.");
								break;
							}
							
							// Same contract as the public key: a serialized PrivateKey, or the
							// outer catch prints the failure.
							PrivateKey privateKey = (PrivateKey) inputStream.readObject();
							inputStream.close();
							
							// File to decrypt
							String pathToFileDecrypt = cli.getOptionValue("t");
							
							
							try {
								FileOutputStream outputStream;

								File fileToDecrypt = new File(pathToFileDecrypt); 							
																								
								byte[] decrypted = decrypt(fileToDecrypt, privateKey);
								// As with encryption, a null result means nothing is written to
								// -f.
								if (decrypted != null) {
									outputStream = new FileOutputStream(cli.getOptionValue("f"));
									outputStream.write(decrypted);
									outputStream.close();
								}
								
								
							} catch (IOException ioe) {
								System.out.println ("Error writing the decrypted file.");
							}
							
							break;
						}
					
					} else {
						formatter.printHelp(USAGE, header, opt, footer, true);
					}
				
				} else if (cli.getOptionValue("o").toUpperCase().equals("GEN")) {
					System.out.println("Generating keys");
					// Keys are written to the fixed file names, not to -k, and existing keys are
					// kept when both files are present.
					if (!areKeysPresent()) {
						generateKey();
					}
				} else {
					formatter.printHelp(USAGE, header, opt, footer, true);					
				}
				
			} 
			
		} catch (MissingArgumentException ma) {
        	// MissingArgumentException, raised when an option is given without its value, and
        	// MissingOptionException both extend ParseException, so they must be caught before it;
        	// all three print the same help.
        	formatter.printHelp(USAGE, header, opt, footer, true);
		} catch (MissingOptionException mo) {
			formatter.printHelp(USAGE, header, opt, footer, true);
		} catch (ParseException e) {
			formatter.printHelp(USAGE, header, opt, footer, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
       
	}

	/**
	 * Names the values -o accepts; valueOf is only called after the text matched ENC or DEC, so it
	 * cannot throw there.
	 */
	public enum Operations {
		ENC,
		DEC,
		GEN
	}
}
