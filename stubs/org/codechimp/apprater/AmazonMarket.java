package org.codechimp.apprater;

public class AmazonMarket {
}
