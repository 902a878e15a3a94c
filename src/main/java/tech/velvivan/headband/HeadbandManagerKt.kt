package tech.velvivan.headband
