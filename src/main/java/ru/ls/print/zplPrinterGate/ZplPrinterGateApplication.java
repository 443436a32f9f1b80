/*
 * Boots the Spring application; component scanning and auto-configuration start from this package
 * and its subpackages.
 */
package ru.ls.print.zplPrinterGate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ZplPrinterGateApplication {

	public static void main( String[] args ) {
		SpringApplication.run( ZplPrinterGateApplication.class, args );
	}
}
